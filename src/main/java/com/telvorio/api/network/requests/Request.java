package com.telvorio.api.network.requests;

import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.TelvoRioApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request to the server, run by {@link TelvoRioApi#executeRequest}. The URL may be null
 * when the caller had no host; such a request is never executed.
 */
public abstract class Request {
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();

    protected Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** "GET", "POST", "PUT" or "DELETE". */
    public abstract String getMethod();

    /** The body to send, or null for none. */
    public byte[] getBody() {
        return null;
    }

    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    /** True when the response may take long to arrive (it is read without a read timeout). */
    public boolean isResponseInStream() {
        return false;
    }

    /** True when the request carries the session (token or cookies). */
    public boolean isAuthenticated() {
        return true;
    }

    /** Adds a header to send (a later value for the same name replaces the earlier one). */
    public void setRequestHeaders(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getRequestHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    /**
     * Called after the callback has handled a successful response: login requests take up the
     * session the server granted. The callback runs first because the app may reset the session
     * while it records who logged in.
     */
    public void onSessionGranted(NetworkContext networkContext, TelvoRioApi.Response response) {
    }

    /** Makes the "access_token" of a login response the session's token. */
    static void takeAccessToken(NetworkContext networkContext, TelvoRioApi.Response response) {
        if (networkContext == null || response == null || response.text == null) {
            return;
        }
        try {
            String token = new JSONObject(response.text).optString("access_token", null);
            if (token != null && !token.isEmpty()) {
                networkContext.setAuthToken(token);
            }
        } catch (JSONException e) {
            // Not a token response: the session stays as it was.
        }
    }

    @Override
    public String toString() {
        return getMethod() + " " + url;
    }
}
