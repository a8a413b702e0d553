/*
 * Robolectric tests for a live connection-test activity, run against a local server started by a
 * class rule. Host subclasses the activity: it points the activity at that server, supplies a
 * fixed code and user name, and records each callback and logged message in order in events. The
 * static flag valid is shared by both tests and read by Host, so each test sets it before building
 * the activity. One test creates the activity without an interview. The other grants the camera
 * and audio permissions, installs an authenticated network session, waits for the lobby button and
 * presses it.
 */
package com.telvorio.api.webrtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.manager.testing.StandInServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbstractLiveTestActivityTest {
    /**
     * A class rule runs once around the whole class, so both tests talk to the same server, and
     * Host reads its base URL from it.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    /**
     * Static because Robolectric builds Host itself from its class, so a test cannot hand the flag
     * to an instance; a test that forgets to set it inherits the previous test's value.
     */
    static boolean valid;

    /**
     * Robolectric.buildActivity instantiates this class reflectively, which is why it is a public
     * static nested class.
     */
    public static class Host extends AbstractLiveTestActivity {
        /**
         * Holds callbacks in the order they happen; the second test relies on index 0 being the
         * first logged message.
         */
        final List<String> events = new ArrayList<String>();

        @Override protected String getHost() { return SERVER.getBaseUrl(); }
        @Override protected String getCode() { return "K3Q8XZP-4B7T2M"; }
        @Override protected String getUserFullName() { return "Erin Evans"; }
        @Override protected boolean isAudioOnly() {
            // With valid false this throws, so the first test passes only if creating the activity
            // without an interview either never reaches this call or copes with the exception.
            if (!valid) throw new NullPointerException("no interview");
            return false;
        }
        @Override protected void onInterviewTaken() { events.add("taken"); }
        @Override protected void onEnterLobbyClicked() { events.add("lobby"); }
        @Override protected LiveServerLogger getServerLogger() {
            // Prefixes each message with "log " so server log lines can be told apart from the
            // "taken" and "lobby" events in the same list.
            return new LiveServerLogger() {
                @Override public void log(String message) { events.add("log " + message); }
            };
        }
        @Override protected boolean isCandidate() { return false; }
        protected boolean isInterviewValid() { return valid; }
    }

    @Test
    public void survivesOnCreateWithoutAnInterview() {
        valid = false;
        // setup() drives create, start, resume and makes the activity visible, so any failure in
        // those steps surfaces here.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        // Runs tasks already posted to the main looper, so an event posted during startup would be
        // in the list before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().events.isEmpty());
        assertFalse(controller.get().findViewById(R.id.api_live_enter_lobby).isEnabled());
        controller.pause().stop().destroy();
    }

    @Test
    public void testPassesAgainstTheServerAndEntersTheLobby() throws Exception {
        valid = true;
        // Granting both permissions lets the activity run its camera check, and the logged line is
        // expected to report camera true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        HttpConnectionNetworkContext session = new HttpConnectionNetworkContext(RuntimeEnvironment.getApplication());
        session.setAuthToken("seed-token-erin-0123456789abcdef");
        // Installed as the shared NetworkContext before the activity is built.
        NetworkContext.setInstance(session);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        // Polls at most 500 times: the sleep gives background work time, and idling the looper
        // delivers its main-thread callbacks. The total is about 5 seconds before the assertion
        // below fails.
        for (int i = 0; i < 500 && !host.findViewById(R.id.api_live_enter_lobby).isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(host.findViewById(R.id.api_live_enter_lobby).isEnabled());
        assertTrue(((TextView) host.findViewById(R.id.api_live_test_network)).getText().toString().endsWith(" ms"));
        host.findViewById(R.id.api_live_enter_lobby).performClick();
        assertTrue(host.events.contains("lobby"));
        // The list is the failure message, so a mismatch shows everything that was recorded.
        assertTrue(host.events.toString(), host.events.get(0).startsWith("log connection test for Erin Evans: camera true"));
        // Entering the lobby must not be reported as the interview being taken.
        assertFalse(host.events.contains("taken"));
        // Drives the remaining lifecycle callbacks so the activity's teardown code runs before the
        // next test.
        controller.pause().stop().destroy();
    }
}
