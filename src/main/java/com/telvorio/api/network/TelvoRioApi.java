package com.telvorio.api.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvorio.api.logging.Log;
import com.telvorio.api.network.requests.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs requests against the server. {@link #executeRequest} blocks on the caller's thread and has
 * told the callback the outcome before it returns:
 * - 2xx: onSuccess(response);
 * - 401 on a request sent with a session (or 403 after {@link #flag403Failure}): onLogout();
 * - any other status: onError(status, reason phrase, error code), where the error code is the
 *   "error" string of the server's JSON error body ({"error": "BadCredentials"}) or null;
 *   the response is still returned;
 * - no answer at all (no network, connection failed): onError(-2, message, "AndroidNoNetwork")
 *   and null is returned.
 * State lives in statics, so every instance shares it.
 */
public class TelvoRioApi {
    private static final String TAG = "TelvoRioApi";

    public static final String NO_NETWORK = "AndroidNoNetwork";
    public static final int STATUS_NO_NETWORK = -2;

    private static volatile AppInfo appInfo;
    private static volatile boolean debug;
    private static volatile boolean loggedInWithToken;
    private static volatile boolean suspect403;

    public static void setAppInfo(AppInfo info) {
        appInfo = info;
    }

    public static AppInfo getAppInfo() {
        return appInfo;
    }

    /** In debug mode every exchange is logged. */
    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    /** The session was restored from a stored token: a 401 from now on means it has expired. */
    public void flagLoggedInWithToken() {
        loggedInWithToken = true;
    }

    /**
     * A resource of the session was refused (403) although the session had not changed: the
     * next authenticated request refused with 403 ends the session.
     */
    public void flag403Failure() {
        if (Log.isW) Log.w(TAG, "403 on a session resource");
        suspect403 = true;
    }

    public Response executeRequest(Context context, Request request, Callback callback) {
        callback.onBegin(0, 1);
        if (!isOnline(context)) {
            if (debug && Log.isD) Log.d(TAG, "No network: " + request);
            callback.onError(STATUS_NO_NETWORK, "No network connection", NO_NETWORK);
            return null;
        }

        Response response;
        try {
            response = newRestClient().execute(context, request);
        } catch (IOException e) {
            if (debug && Log.isD) Log.d(TAG, request + " failed: " + e);
            callback.onError(STATUS_NO_NETWORK, String.valueOf(e.getMessage()), NO_NETWORK);
            return null;
        }
        if (debug && Log.isD) Log.d(TAG, request + " -> " + response.code + " " + response.text);

        NetworkContext networkContext = NetworkContext.getInstance();
        if (response.code >= 200 && response.code < 300) {
            if (request.isAuthenticated()) {
                suspect403 = false;
            }
            callback.onSuccess(response);
            request.onSessionGranted(networkContext, response);
        } else if (request.isAuthenticated() && hasSession(networkContext)
                && (response.code == 401 || (response.code == 403 && suspect403))) {
            if (Log.isI) Log.i(TAG, "Session rejected (" + response.code + "): " + request);
            loggedInWithToken = false;
            suspect403 = false;
            callback.onLogout();
        } else {
            callback.onError(response.code, response.message, errorCode(response.text));
        }
        return response;
    }

    private RestClient newRestClient() {
        AppInfo info = appInfo;
        if (info != null) {
            RestClient client = info.newRestClientInstance();
            if (client != null) {
                return client;
            }
        }
        NetworkContext networkContext = NetworkContext.getInstance();
        return new HttpConnectionRestClient(networkContext instanceof HttpConnectionNetworkContext
                ? (HttpConnectionNetworkContext) networkContext : null);
    }

    private static boolean hasSession(NetworkContext networkContext) {
        if (loggedInWithToken) {
            return true;
        }
        if (networkContext instanceof HttpConnectionNetworkContext) {
            HttpConnectionNetworkContext http = (HttpConnectionNetworkContext) networkContext;
            return http.hasAuthToken() || !http.getCookieManager().getCookieStore().getCookies().isEmpty();
        }
        return networkContext != null && networkContext.getAuthToken() != null && !networkContext.getAuthToken().isEmpty();
    }

    /** False only when the system says there is no connected network. */
    static boolean isOnline(Context context) {
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The "error" string of a JSON error body, or null. */
    static String errorCode(String text) {
        if (text == null) {
            return null;
        }
        try {
            Object error = new JSONObject(text).opt("error");
            return (error instanceof String) ? (String) error : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The server's answer: status, reason phrase, body and headers. */
    public static class Response {
        public final int code;
        public final String message;
        /** The whole body (the error body for an error status); "" when there is none. */
        public final String text;
        private final Map<String, List<String>> headerFields;

        public Response(int code, String message, String text, Map<String, List<String>> headers) {
            this.code = code;
            this.message = message;
            this.text = text;
            // Header names are matched ignoring case: servers may send them in any case.
            Map<String, List<String>> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (headers != null) {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    if (header.getKey() == null) {
                        continue; // the status line
                    }
                    List<String> values = fields.get(header.getKey());
                    if (values == null) {
                        values = new ArrayList<>();
                        fields.put(header.getKey(), values);
                    }
                    values.addAll(header.getValue());
                }
            }
            this.headerFields = Collections.unmodifiableMap(fields);
        }

        /** The HTTP exchange behind this response (its header fields). */
        public Response getResponse() {
            return this;
        }

        public Map<String, List<String>> getHeaderFields() {
            return headerFields;
        }
    }

    public interface Callback {
        void onBegin(int threadIndex, int numThreads);

        void onWaitingForNetwork();

        void onRetry(long nextRetryMillis);

        void onSuccess(Response response);

        void onError(int status, String message, String hvError);

        void onLogout();
    }

    /** A callback for callers that read only the returned response. */
    public static class IgnoreCallback implements Callback {
        @Override
        public void onBegin(int threadIndex, int numThreads) {
        }

        @Override
        public void onWaitingForNetwork() {
        }

        @Override
        public void onRetry(long nextRetryMillis) {
        }

        @Override
        public void onSuccess(Response response) {
        }

        @Override
        public void onError(int status, String message, String hvError) {
        }

        @Override
        public void onLogout() {
        }
    }
}
