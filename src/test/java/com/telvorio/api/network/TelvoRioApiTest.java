/*
 * Exercises TelvoRioApi.executeRequest against a com.sun HttpServer bound to a free loopback port,
 * which answers each request with a fixed status and body chosen by its path. setUp installs a
 * fresh HttpConnectionNetworkContext as the global NetworkContext before starting the listener,
 * and tearDown stops the listener and clears that instance, so no session carries into the next
 * test. The handler appends one summary line per request to received, and Recorder appends one
 * line per callback. Each test can then check both what the client sent and which callback path
 * the API took for each status. The tests cover authenticated GET and JSON POST, error statuses,
 * the login flows and the no-network case.
 */
package com.telvorio.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telvorio.api.network.requests.AutoLoginRequest;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.network.requests.LoginRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** TelvoRioApi against a small HTTP listener on the loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelvoRioApiTest {
    private HttpServer server;
    private String base;
    private Context context;
    /**
     * The session the API takes its bearer token from; tests set or reset its token to decide
     * whether requests carry an Authorization header.
     */
    private HttpConnectionNetworkContext session;
    /** "METHOD path | Authorization | body" of each request received. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        session = new HttpConnectionNetworkContext(context);
        // Registered globally because executeRequest is never handed the session, yet the first
        // test's recorded "Bearer tok" header shows its token is used.
        NetworkContext.setInstance(session);
        // App info is static state, so it is cleared here to keep a value set by another test out
        // of these requests.
        TelvoRioApi.setAppInfo(null);
        // Port 0 lets the OS pick a free port; base is then built from the port actually bound, so
        // no fixed port is assumed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The body is read before any reply is chosen so /echo can send it back unchanged
                // and received can record it.
                String body = read(exchange.getRequestBody());
                // The handler runs on the server's own thread while the test thread reads
                // received, hence the lock on the shared list.
                synchronized (received) {
                    received.add(exchange.getRequestMethod() + " " + path + " | "
                            + exchange.getRequestHeaders().getFirst("Authorization") + " | " + body);
                }
                // Default for every path not matched below, e.g. /item gets 200 with {"ok":true}.
                int status = 200;
                String reply = "{\"ok\":true}";
                if (path.equals("/echo")) {
                    // 201 plus the mirrored body lets the POST test check that the JSON went out
                    // and came back intact.
                    status = 201;
                    reply = body;
                    exchange.getResponseHeaders().add("X-HvApi-Id", "42");
                } else if (path.equals("/fail")) {
                    status = 403;
                    reply = "{\"error\":\"BadCredentials\"}";
                } else if (path.equals("/expired")) {
                    status = 401;
                    reply = "{}";
                } else if (path.equals("/api/v1/tokens/")) {
                    status = 401;
                    reply = "{\"error\":\"BadCredentials\"}";
                } else if (path.equals("/api/v1/auto-login/")) {
                    // The access_token in this reply is what ends up stored on the session after
                    // auto-login.
                    reply = "{\"access_token\":\"granted\"}";
                }
                byte[] bytes = reply.getBytes("UTF-8");
                // The exact positive byte count gives a fixed Content-Length; passing 0 would
                // switch the exchange to chunked encoding.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the body stream completes the exchange so the client's read can finish.
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the listener at once, and clearing the instance keeps this session
        // out of later tests.
        server.stop(0);
        NetworkContext.setInstance(null);
    }

    @Test
    public void getAndPostCarryTheTokenAndErrorsStillReturnTheResponse() throws Exception {
        // Every request after this one should carry "Bearer tok" in its Authorization header.
        session.setAuthToken("tok");
        Recorder recorder = new Recorder();

        TelvoRioApi.Response get = new TelvoRioApi().executeRequest(context, new GetRequest(base + "/item"), recorder);
        assertEquals(200, get.code);
        assertEquals("{\"ok\":true}", get.text);

        TelvoRioApi.Response post = new TelvoRioApi().executeRequest(context,
                new JsonPostRequest(base + "/echo", new JSONObject().put("text", "hi")), recorder);
        assertEquals(201, post.code);
        assertEquals("hi", new JSONObject(post.text).getString("text"));
        // the listener sends "X-hvapi-id": header names match in any case
        assertEquals("42", post.getResponse().getHeaderFields().get("X-HvApi-Id").get(0));

        // A 403 still returns a Response with its code and body, while the callback gets onError
        // with the error field parsed from the JSON.
        TelvoRioApi.Response error = new TelvoRioApi().executeRequest(context, new GetRequest(base + "/fail"), recorder);
        assertEquals(403, error.code);
        assertEquals("{\"error\":\"BadCredentials\"}", error.text);

        // The GET sends no body, so nothing follows the last separator.
        assertEquals("GET /item | Bearer tok | ", received.get(0));
        assertEquals("POST /echo | Bearer tok | {\"text\":\"hi\"}", received.get(1));
        assertEquals("[success 200, success 201, error 403 BadCredentials]", recorder.events.toString());
    }

    @Test
    public void loginRequestsGoWithoutSessionAndGrantOneAndA401EndsOnlyASession() throws Exception {
        // The old token shows that the login request leaves Authorization out, since the recorded
        // header is null.
        session.setAuthToken("old");
        Recorder recorder = new Recorder();

        new TelvoRioApi().executeRequest(context, new LoginRequest(base, "a@b.example", "pw"), recorder);
        assertEquals("POST /api/v1/tokens/ | null | {\"username\":\"a@b.example\",\"password\":\"pw\"}", received.get(0));

        new TelvoRioApi().executeRequest(context, new AutoLoginRequest(base, "CODE", context), recorder);
        // The auto-login reply's access_token has replaced the old token on the session.
        assertEquals("granted", session.getAuthToken());

        // With a session token set, this 401 leads to onLogout instead of onError, as the event
        // list below shows.
        TelvoRioApi.Response expired = new TelvoRioApi().executeRequest(context, new GetRequest(base + "/expired"), recorder);
        assertEquals(401, expired.code);
        // without a session a 401 is a plain error
        session.reset();
        new TelvoRioApi().executeRequest(context, new GetRequest(base + "/expired"), recorder);
        // Trace: the token request gives error 401 with BadCredentials, auto-login gives success
        // 200, the first /expired gives logout, and after reset the second /expired gives error
        // 401 with null because {} has no error field.
        assertEquals("[error 401 BadCredentials, success 200, logout, error 401 null]", recorder.events.toString());
    }

    @Test
    public void noNetworkOrNoAnswerIsAndroidNoNetwork() throws Exception {
        Recorder recorder = new Recorder();
        // With the listener stopped, the connection fails and executeRequest returns null instead
        // of a Response.
        server.stop(0);
        assertNull(new TelvoRioApi().executeRequest(context, new GetRequest(base + "/item"), recorder));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the call also returns null and produces the same callback as the
        // refused connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(new TelvoRioApi().executeRequest(context, new GetRequest(base + "/item"), recorder));
        // Both kinds of failure are reported with status -2 and the AndroidNoNetwork code.
        assertEquals("[error -2 AndroidNoNetwork, error -2 AndroidNoNetwork]", recorder.events.toString());
    }

    /**
     * Drains the stream in 4096-byte chunks and decodes it as UTF-8; an empty body yields an empty
     * string.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Turns each callback into one line so a test can compare the whole sequence as a single
     * string; IgnoreCallback supplies any callback not overridden here.
     */
    private static class Recorder extends TelvoRioApi.IgnoreCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess(TelvoRioApi.Response response) {
            events.add("success " + response.code);
        }

        @Override
        public void onError(int status, String message, String hvError) {
            events.add("error " + status + " " + hvError);
        }

        @Override
        public void onLogout() {
            events.add("logout");
        }
    }
}
