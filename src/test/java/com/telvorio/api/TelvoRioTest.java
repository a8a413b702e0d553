/*
 * Starts a loopback HTTP server that records each request as method, path and body and replies
 * according to the path suffix. It then calls getPosition, getRating and setRating on the live API
 * that TelvoRio.create builds for that host. The assertions check both the parsed models and the
 * exact requests, so a change to a path, method or body encoding fails here.
 */
package com.telvorio.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.posts.Rating;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelvoRioTest {

    @Test
    public void liveCallsUseTheLivePathsAndBuildModels() throws Exception {
        final List<String> seen = new ArrayList<>();
        // Port 0 lets the system choose a free port; the real one is read back when the host
        // string is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // The three calls run one after another with execute, so entries land in call
                // order and seen.get(0) to get(2) line up with them.
                seen.add(exchange.getRequestMethod() + " " + path + " " + read(exchange.getRequestBody()));
                // Requests for answers get two answers, only the first with its own rating.
                // Requests for a rating get an empty object, and every other path gets the
                // position.
                String body = path.endsWith("/answers/")
                        ? "[{\"id\":\"a1\",\"myEvaluation\":{\"rating\":3}},{\"id\":\"a2\"}]"
                        : path.endsWith("/rating/") ? "{}" : "{\"id\":\"p1\",\"title\":\"Engineer\",\"ratingMode\":\"per_question\"}";
                byte[] bytes = body.getBytes("UTF-8");
                // The content length is the byte count of the UTF-8 body.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        try {
            String host = "http://127.0.0.1:" + server.getAddress().getPort();
            TelvoRio.Live live = TelvoRio.create(TelvoRio.Live.class, RuntimeEnvironment.getApplication(), host);

            Position position = live.getPosition("p1").execute().body();
            List<Answer> answers = live.getRating("p1", "i1", "s1").execute().body();
            int code = live.setRating("p1", "i1", "a1", new Rating(4)).execute().code();

            assertEquals("Engineer", position.title);
            assertEquals(Position.RatingMode.PER_QUESTION, position.ratingMode);
            assertEquals(2, answers.size());
            assertEquals("a1", answers.get(0).id);
            assertEquals(3, answers.get(0).getRating());
            // The second answer has no myEvaluation, so its rating reads 0.
            assertEquals(0, answers.get(1).getRating());
            assertEquals(200, code);
            // GET requests carry no body, so each entry ends with the space that precedes the
            // empty body.
            assertEquals("GET /api/v1/live/positions/p1/ ", seen.get(0));
            assertEquals("GET /api/v1/live/positions/p1/interviews/i1/sessions/s1/answers/ ", seen.get(1));
            assertEquals("PUT /api/v1/live/positions/p1/interviews/i1/answers/a1/rating/ {\"rating\":4}", seen.get(2));
        } finally {
            // Inside finally so the server stops even when an assertion fails; 0 means no delay.
            server.stop(0);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // The loop stops when read returns -1 at the end of the body.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
