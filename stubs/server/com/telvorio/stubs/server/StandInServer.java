package com.telvorio.stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in server (test only, not part of the app): a small working replacement for the vendor's
 * REST server, which can't be had. Plain JDK com.sun.net.httpserver on a loopback port, in-memory
 * data seeded from seed.json beside this file (see {@link Store}), JSON through org.json.
 *
 * It serves the URLs that com.telvorio.api.utils.Endpoints and BetaEndpoints build and the login
 * requests. Sessions: "Authorization: Bearer &lt;token&gt;" or the "sessionid" cookie set at login
 * (then POST/PUT/DELETE need the "csrftoken" cookie's value in X-CSRFToken).
 * Errors: HTTP status, header "X-HvApi-Error" and body {"error": code, "message": text}, where code
 * is the server error code the app matches (BadCredentials, InCooldownPeriod, ...).
 * Without a valid session: 401 (thumbnails: 403). Unknown ids: 404; positions the user is not an
 * evaluator of: 403.
 *
 * POST /__stand-in/reset reloads the seed (for tests whose class loader did not start it);
 * POST /__stand-in/settings merges a JSON object into the seed's "settings" (e.g. minimumVersion; mediaLinkSeconds, how long signed media links last;
 * videoDelayMillis, how long each video file waits before it is sent;
 * "fail.ROUTE": a status the named route then answers with).
 *
 * {@link #main} runs it alone: {@code java ... StandInServer [port]}.
 */
public class StandInServer {
    static final String ERROR_HEADER = "X-HvApi-Error";
    static final String V1 = "/api/v1";
    static final String BETA = "/api/beta";

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    final String secret;
    volatile Store store;
    final Handlers handlers;

    private final List<Object[]> routes = new ArrayList<Object[]>();

    private StandInServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
        baseUrl = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
        secret = Long.toHexString(Double.doubleToLongBits(Math.random()));
        reset();
        handlers = new Handlers(this);
        defineRoutes();
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
    }

    /** Starts a server on a free loopback port (port 0) or the given one. Its threads are daemons. */
    public static StandInServer start(int port) throws IOException {
        final StandInServer server = new StandInServer(port);
        // The dispatcher thread inherits daemon status from the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                server.http.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + server.getBaseUrl());
        Thread.currentThread().join();
    }

    /** The base URL, e.g. "http://127.0.0.1:40123" (no trailing slash). */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Drops all changes: reloads the seed data. */
    public void reset() {
        InputStream in = StandInServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json not found beside StandInServer");
        }
        try {
            store = new Store(in);
        } catch (Exception e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- routing

    private void route(String method, String pattern, String name, boolean auth) {
        String regex = pattern.replace(".", "\\.").replace("{}", "([^/]+)").replace("**", "(.+)");
        routes.add(new Object[]{method, Pattern.compile(regex), name, auth});
    }

    private void defineRoutes() {
        // test control: reload the seed (the server listens on loopback only)
        route("POST", "/__stand-in/reset", "reset", false);
        route("POST", "/__stand-in/settings", "settings", false);
        // login and session
        route("POST", V1 + "/tokens/", "login", false);
        route("DELETE", V1 + "/tokens/{}/", "logout", true);
        route("GET", V1 + "/version/", "versionCheck", true);
        route("POST", V1 + "/auto-login/", "autoLogin", false);
        route("POST", V1 + "/live/login/", "liveLogin", false);
        route("GET", V1 + "/sso/check/", "ssoCheck", false);
        route("POST", V1 + "/sso/start/", "ssoLoginCheck", false);
        route("POST", V1 + "/sso/token/", "ssoLogin", false);
        route("GET", "/sso/idp/", "ssoIdp", false);
        route("POST", "/sso/idp/", "ssoIdp", false);
        route("GET", "/sso/complete/", "page", false);
        route("GET", "/accounts/login/", "page", false);
        route("GET", "/accounts/password/reset/", "page", false);
        route("GET", "/accounts/sso/logout/", "ssoLogout", false);
        // account and user
        route("GET", V1 + "/accounts/self/", "accountSelf", true);
        route("GET", V1 + "/users/self/", "usersSelf", true);
        route("GET", V1 + "/users/check/", "userCheck", true);
        route("GET", V1 + "/users/{}/thumbnail/", "userThumbnail", false);
        route("GET", V1 + "/users/{}/evaluations/", "evaluations", true);
        route("GET", V1 + "/users/{}/interview-sessions/", "schedule", true);
        route("GET", V1 + "/custom-states/", "customStates", true);
        route("GET", V1 + "/accounts/{}/tags/", "accountTags", true);
        route("GET", V1 + "/accounts/{}/positions/{}/interviews/{}/shaker/", "shaker", true);
        route("POST", "/integrations/shaker/", "shakerCreate", true);
        route("GET", BETA + "/accounts/{}/features/", "accountFeatures", true);
        route("GET", BETA + "/teams/{}/features/", "teamFeatures", true);
        route("GET", BETA + "/positions/{}/features/", "positionFeatures", true);
        // positions
        route("GET", V1 + "/positions/", "positions", true);
        route("GET", V1 + "/positions/{}/", "position", true);
        route("GET", V1 + "/positions/{}/questions/", "questions", true);
        route("GET", V1 + "/positions/{}/sections/", "sections", true);
        route("POST", V1 + "/positions/{}/interviews/", "addInterview", true);
        route("GET", V1 + "/positions/{}/evaluator-suggestions/", "evaluatorSuggestions", true);
        route("GET", BETA + "/positions/{}/interviews/", "interviews", true);
        route("GET", BETA + "/positions/{}/live-interviews/", "interviews", true);
        // one interview
        String i = V1 + "/positions/{}/interviews/{}/";
        route("GET", i, "interviewV1", true);
        route("GET", i + "answers/", "answers", true);
        route("GET", i + "sessions/", "sessions", true);
        route("GET", i + "sessions/{}/answers/", "sessionAnswers", true);
        route("GET", i + "comments/", "comments", true);
        route("POST", i + "comments/", "addComment", true);
        route("DELETE", i + "comments/{}/", "deleteComment", true);
        route("GET", i + "answers/{}/comments/", "answerComments", true);
        route("POST", i + "answers/{}/comments/", "addAnswerComment", true);
        route("DELETE", i + "answers/{}/comments/{}/", "deleteAnswerComment", true);
        route("GET", i + "evaluators/", "evaluators", true);
        route("PUT", i + "evaluators/", "addEvaluators", true);
        route("PUT", i + "rating/", "rateInterview", true);
        route("PUT", i + "answers/{}/rating/", "rateAnswer", true);
        route("PUT", i + "decision/", "decision", true);
        route("PUT", i + "evaluations/{}/", "submitEvaluation", true);
        route("PUT", i + "evaluations/{}/feedback/", "submitFeedback", true);
        route("GET", i + "public-code/", "publicCode", true);
        route("POST", i + "public-code/", "createPublicCode", true);
        route("DELETE", i + "public-code/", "deletePublicCode", true);
        route("GET", i + "answers/{}/public-code/", "answerPublicCode", true);
        route("POST", i + "answers/{}/public-code/", "createAnswerPublicCode", true);
        route("DELETE", i + "answers/{}/public-code/", "deleteAnswerPublicCode", true);
        route("POST", i + "tags/", "addTag", true);
        route("PUT", i + "custom-assessments/{}/", "setCustomAssessment", true);
        route("DELETE", i + "custom-assessments/{}/", "deleteCustomAssessment", true);
        route("GET", BETA + "/positions/{}/interviews/{}/", "interviewBeta", true);
        route("GET", BETA + "/interviews/{}/", "interviewBetaById", true);
        route("GET", BETA + "/interviews/{}/third-party-assessments/", "thirdPartyAssessments", true);
        route("GET", V1 + "/interviews/", "interviewByEvi", true);
        route("PUT", V1 + "/interviews/{}/custom-state/", "setCustomState", true);
        route("POST", V1 + "/interviews/{}/evaluation-started/", "evaluationStarted", true);
        route("GET", V1 + "/interviews/{}/thumbnail/", "thumbnail", false);
        route("GET", V1 + "/live/interviews/{}/", "liveInterview", true);
        route("POST", V1 + "/live/interviews/{}/survey/", "liveSurvey", true);
        // live interview screens (com.telvorio.api.TelvoRio.Live) and the app's server log
        String live = V1 + "/live/positions/{}/";
        route("GET", live, "position", true);
        route("GET", live + "interviews/{}/sessions/{}/answers/", "sessionAnswers", true);
        route("PUT", live + "interviews/{}/answers/{}/rating/", "rateAnswer", true);
        route("POST", V1 + "/logs/", "log", false);
        // files
        route("GET", V1 + "/videos/{}/", "video", true);
        route("GET", V1 + "/documents/{}/", "document", true);
        route("GET", V1 + "/resumes/{}/", "resume", true);
        route("GET", "/media/videos/{}.mp4", "videoFile", false);
        route("HEAD", "/media/videos/{}.mp4", "videoFile", false);
        route("GET", "/media/videos/{}.m3u8", "videoPlaylist", false);
        route("GET", "/media/documents/{}/{}", "documentFile", false);
        route("GET", "/media/files/**", "file", true);
        route("GET", "/public/interviews/{}/", "publicViewer", false);
        route("GET", "/public/answers/{}/", "publicViewer", false);
    }

    /**
     * A network's latency, as a test sets it: the setting "responseDelayMillis" holds back each
     * API answer (not the stand-in's own routes) by that long.
     */
    private void responseDelay(Call call) {
        long delay = store.settings.optLong("responseDelayMillis", 0);
        if (delay > 0 && !call.path.startsWith("/__stand-in/")) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Call call = new Call(this, ex);
        try {
            boolean pathKnown = false;
            for (Object[] r : routes) {
                Matcher m = ((Pattern) r[1]).matcher(call.path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (!r[0].equals(call.method)) {
                    continue;
                }
                responseDelay(call);
                call.args = new String[m.groupCount()];
                for (int g = 0; g < m.groupCount(); g++) {
                    call.args[g] = decode(m.group(g + 1));
                }
                if ((Boolean) r[3] && call.session == null) {
                    throw new ApiException(401, "NotAuthenticated", "authentication credentials were not provided or are invalid");
                }
                if (call.byCookie && !"GET".equals(call.method) && !"HEAD".equals(call.method)
                        && !call.session.getString("csrf").equals(ex.getRequestHeaders().getFirst("X-CSRFToken"))) {
                    throw new ApiException(403, "CsrfFailed", "X-CSRFToken missing or wrong");
                }
                failIfSwitched((String) r[2]);
                handlers.handle((String) r[2], call);
                return;
            }
            throw pathKnown ? new ApiException(405, "MethodNotAllowed", call.method + " not allowed")
                    : ApiException.notFound(call.path);
        } catch (ApiException e) {
            call.error(e.status, e.error, e.getMessage());
        } catch (JSONException e) {
            call.error(400, "InvalidJson", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            call.error(500, "ServerError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Test switch: the setting "fail.ROUTE" (a status, e.g. "500"; "" for none) makes the named route answer that status. */
    private void failIfSwitched(String route) {
        String status;
        synchronized (store) {
            status = store.settings.optString("fail." + route, null);
        }
        if (status != null && !status.isEmpty()) {
            throw new ApiException(Integer.parseInt(status), "SwitchedToFail", route + " is switched to fail");
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- one exchange

    /** One request: its parsed query, body and session, and the ways to answer it. */
    static class Call {
        final StandInServer server;
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<String, String>();
        final String body;
        final JSONObject session;
        String[] args;
        /** True when the session came from the "sessionid" cookie (unsafe methods then need X-CSRFToken). */
        boolean byCookie;
        private JSONObject json;

        Call(StandInServer server, HttpExchange ex) throws IOException {
            this.server = server;
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = ex.getRequestURI().getRawPath();
            parseForm(ex.getRequestURI().getRawQuery(), query);
            this.body = Store.readAll(ex.getRequestBody());
            this.session = findSession();
        }

        private static void parseForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private JSONObject findSession() {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null) {
                String[] parts = auth.trim().split("\\s+", 2);
                if (parts.length == 2 && ("Bearer".equalsIgnoreCase(parts[0]) || "Token".equalsIgnoreCase(parts[0]))) {
                    return server.store.session(parts[1]);
                }
            }
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String header : cookies) {
                    for (String c : header.split(";")) {
                        String[] kv = c.trim().split("=", 2);
                        if (kv.length == 2 && "sessionid".equals(kv[0]) && server.store.session(kv[1]) != null) {
                            byCookie = true;
                            return server.store.session(kv[1]);
                        }
                    }
                }
            }
            return null;
        }

        /** The body as a JSON object ({} when empty); form-encoded bodies are read as flat objects. */
        JSONObject json() throws JSONException {
            if (json == null) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (body.trim().isEmpty()) {
                    json = new JSONObject();
                } else if (type != null && type.startsWith("application/x-www-form-urlencoded") && !body.trim().startsWith("{")) {
                    Map<String, String> form = new HashMap<String, String>();
                    parseForm(body, form);
                    json = new JSONObject();
                    for (Map.Entry<String, String> e : form.entrySet()) {
                        json.put(e.getKey(), e.getValue());
                    }
                } else {
                    json = new JSONObject(body);
                }
            }
            return json;
        }

        /** A request value from the JSON/form body or the query, the first of the names present. */
        String param(String... names) throws JSONException {
            for (String n : names) {
                if (json().has(n) && !json().isNull(n)) {
                    return json().get(n).toString();
                }
                if (query.containsKey(n)) {
                    return query.get(n);
                }
            }
            return null;
        }

        String username() {
            return session == null ? null : session.optString("username", null);
        }

        Headers headers() {
            return ex.getResponseHeaders();
        }

        void send(int status, Object json) throws IOException {
            send(status, "application/json; charset=utf-8", String.valueOf(json).getBytes("UTF-8"));
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            headers().set("Content-Type", contentType);
            if ("HEAD".equals(method)) {
                headers().set("Content-Length", String.valueOf(bytes.length));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.close();
            }
        }

        void noContent() throws IOException {
            ex.sendResponseHeaders(204, -1);
        }

        void redirect(String location) throws IOException {
            headers().set("Location", location);
            ex.sendResponseHeaders(302, -1);
        }

        void html(String title, String content) throws IOException {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>";
            send(200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
        }

        void error(int status, String error, String message) throws IOException {
            try {
                JSONObject body = new JSONObject();
                body.put("error", error);
                body.put("message", message);
                headers().set(ERROR_HEADER, error);
                send(status, body);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Answers a login: token in the body, token id in X-HvApi-Id, the session cookies. */
        void session(int status, JSONObject session) throws IOException, JSONException {
            JSONObject body = new JSONObject();
            body.put("access_token", session.getString("token"));
            body.put("token_type", "Bearer");
            body.put("id", session.getString("id"));
            body.put("username", session.opt("username"));
            headers().set("X-HvApi-Id", session.getString("id"));
            headers().add("Set-Cookie", "sessionid=" + session.getString("token") + "; Path=/; HttpOnly");
            headers().add("Set-Cookie", "csrftoken=" + session.getString("csrf") + "; Path=/");
            send(status, body);
        }

        JSONArray array(List<JSONObject> list) {
            JSONArray a = new JSONArray();
            for (JSONObject o : list) {
                a.put(o);
            }
            return a;
        }
    }
}
