package com.telvorio.manager.testing;

import com.telvorio.stubs.server.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the stand-in REST server (stubs/server) for tests: one server per JVM on a free loopback
 * port, its data reloaded from the seed before each use, and the system property
 * "telvorio.server" (read by KnownServers) set to its base URL while the rule is active.
 *
 * As a rule ({@code @Rule public final StandInServerRule server = new StandInServerRule();}) each
 * test gets the seed data. As a class rule ({@code @ClassRule public static final ...}) the
 * property is set before Robolectric creates the application of each test; call {@link #reset()}
 * in an {@code @Before} method if each test needs the seed data again.
 *
 * KnownServers reads the property once, when its class initializes, and Robolectric keeps classes
 * across test classes; so the rule also points KnownServers.domains of its own class loader at the
 * server (and puts the old value back after). The server stays on the same port for the whole JVM.
 * A class loader that did not start the server finds it through the property
 * "telvorio.standin.url" and resets it over HTTP.
 */
public class StandInServerRule extends ExternalResource {
    public static final String SERVER_PROPERTY = "telvorio.server";
    private static final String RUNNING_PROPERTY = "telvorio.standin.url";

    /** The server this class loader started, if any. */
    private static StandInServer server;

    private String[] previousDomains;

    @Override
    protected void before() throws Throwable {
        String url = start();
        System.setProperty(SERVER_PROPERTY, url);
        previousDomains = pointKnownServers(new String[]{url});
        reset();
    }

    @Override
    protected void after() {
        System.clearProperty(SERVER_PROPERTY);
        if (previousDomains != null) {
            pointKnownServers(previousDomains);
        }
    }

    /** Sets KnownServers.domains in this class loader; returns the value it had (null if absent). */
    private static String[] pointKnownServers(String[] domains) {
        try {
            Field field = Class.forName("com.telvorio.api.utils.KnownServers", true, StandInServerRule.class.getClassLoader())
                    .getField("domains");
            String[] old = (String[]) field.get(null);
            field.set(null, domains);
            return old;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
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

    /**
     * Changes one of the seed's settings until the next reset, e.g. ("minimumVersion", "9.0") to
     * make the app's version unsupported.
     */
    public static void setting(String key, String value) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(start() + "/__stand-in/settings").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(new JSONObject().put(key, value).toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code != 200) {
                throw new IllegalStateException("stand-in server setting failed: " + code);
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not change a stand-in server setting", e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every change made through the server: its data is the seed again. */
    public static synchronized void reset() {
        String url = start();
        if (System.getProperty(SERVER_PROPERTY) != null) {
            pointKnownServers(new String[]{url});
        }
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
