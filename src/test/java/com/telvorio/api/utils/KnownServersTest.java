/*
 * Checks KnownServers.isKnownHost with the server system property unset and then set. The
 * property's value is captured when the test instance is built and put back after each test, so
 * other tests see it as it was.
 */
package com.telvorio.api.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KnownServersTest {
    private final String saved = System.getProperty(KnownServers.SERVER_PROPERTY);

    @After
    public void restore() {
        // A null saved value means the property was unset, and System.setProperty rejects null, so
        // the property is cleared instead.
        if (saved == null) {
            System.clearProperty(KnownServers.SERVER_PROPERTY);
        } else {
            System.setProperty(KnownServers.SERVER_PROPERTY, saved);
        }
    }

    @Test
    public void knownHostsWithAndWithoutTheServerSetting() {
        System.clearProperty(KnownServers.SERVER_PROPERTY);
        assertTrue(KnownServers.isKnownHost(Uri.parse("https://portal.example")));
        assertTrue(KnownServers.isKnownHost(Uri.parse("https://app-staging.example/evaluate/auto/x")));
        assertTrue(KnownServers.isKnownHost(Uri.parse("https://eu.vendor.example")));
        // Plain http to a known name is refused, and so is a host that merely begins with a known
        // name followed by further domain labels.
        assertFalse(KnownServers.isKnownHost(Uri.parse("http://portal.example")));
        assertFalse(KnownServers.isKnownHost(Uri.parse("https://vendor.example.attacker.example")));
        assertFalse(KnownServers.isKnownHost(Uri.parse("http://127.0.0.1:8080")));

        // Once the property is set, only the configured server is accepted and the built-in names
        // no longer are.
        System.setProperty(KnownServers.SERVER_PROPERTY, "http://127.0.0.1:8080/");
        // links to the configured server carry its host only (scheme://host)
        assertTrue(KnownServers.isKnownHost(Uri.parse("http://127.0.0.1")));
        assertFalse(KnownServers.isKnownHost(Uri.parse("https://portal.example")));
    }
}
