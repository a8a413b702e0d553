package com.telvorio.manager.testing;

import com.telvorio.stubs.server.StandInServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the stand-in REST server (stubs/server) for tests: one server per JVM on a free loopback
 * port, its data reloaded from the seed before each use, and the system property
 * "telvorio.server" (read by KnownServers) set to its base URL while the rule is active.
 *
 * Use it as a class rule, so the property is set before Robolectric creates the application:
 * <pre>
 * &#64;ClassRule public static final StandInServerRule SERVER = new StandInServerRule();
 * </pre>
 * and call {@link #reset()} in an {@code @Before} method when each test needs the seed data
 * again. The server stays on the same port for the whole JVM (KnownServers keeps the URL it first
 * reads). Robolectric loads classes once per sandbox, so a loader that did not start the server
 * finds it through the property "telvorio.standin.url" and resets it over HTTP.
 */
public class StandInServerRule extends ExternalResource {
    public static final String SERVER_PROPERTY = "telvorio.server";
    private static final String RUNNING_PROPERTY = "telvorio.standin.url";

    /** The server this class loader started, if any. */
    private static StandInServer server;

    @Override
    protected void before() throws Throwable {
        String url = start();
        reset();
        System.setProperty(SERVER_PROPERTY, url);
    }

    @Override
    protected void after() {
        System.clearProperty(SERVER_PROPERTY);
    }

    /** The base URL of the server, e.g. "http://127.0.0.1:40123". */
    public String getBaseUrl() {
        return start();
    }

    /** Starts the JVM's stand-in server unless it runs already; returns its base URL. */
    public static synchronized String start() {
        String url = System.getProperty(RUNNING_PROPERTY);
        if (url != null) {
            return url;
        }
        try {
            server = StandInServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException("could not start the stand-in server", e);
        }
        System.setProperty(RUNNING_PROPERTY, server.getBaseUrl());
        return server.getBaseUrl();
    }

    /** Drops every change made through the server: its data is the seed again. */
    public static synchronized void reset() {
        String url = start();
        if (server != null && server.getBaseUrl().equals(url)) {
            server.reset();
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/__stand-in/reset").openConnection();
            connection.setRequestMethod("POST");
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code != 204) {
                throw new IllegalStateException("stand-in server reset failed: " + code);
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not reset the stand-in server", e);
        }
    }
}
