/*
 * Carries out one request over HttpURLConnection and turns the reply into a TelvoRioApi.Response.
 * It applies the headers in a fixed order: defaults, app identity, then the session from
 * HttpConnectionNetworkContext, then the request's own headers, which can replace any earlier one.
 * The body is written whole before the status is read. Response cookies are stored back into the
 * session for any status code. The body text is read from the error stream when the status is 400
 * or more, and the connection is always disconnected at the end.
 */
package com.telvorio.api.network;

import android.content.Context;

import com.telvorio.api.logging.Log;
import com.telvorio.api.network.requests.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A RestClient on HttpURLConnection. Sends the session of its network context: "Authorization:
 * Bearer <token>" when there is a token, else the cookies and "X-CSRFToken"; keeps the cookies
 * the server sets. Also sends the user agent and the app's name, version and token
 * (X-HvApi-App-Name, X-HvApi-App-Version, X-HvApi-App-Token).
 */
public class HttpConnectionRestClient extends RestClient {
    private static final String TAG = "HttpConnectionRestClient";
    /**
     * Times are in milliseconds: 15 seconds to connect and 60 seconds between reads of a normal
     * response.
     */
    static final int CONNECT_TIMEOUT_MILLIS = 15000;
    static final int READ_TIMEOUT_MILLIS = 60000;

    private final HttpConnectionNetworkContext networkContext;

    public HttpConnectionRestClient(HttpConnectionNetworkContext networkContext) {
        this.networkContext = networkContext;
    }

    /** The context given at construction, else the one registered since. */
    private HttpConnectionNetworkContext getNetworkContext() {
        // With no session, no session headers are sent and response cookies are not kept.
        if (networkContext != null) {
            return networkContext;
        }
        NetworkContext registered = NetworkContext.getInstance();
        return (registered instanceof HttpConnectionNetworkContext) ? (HttpConnectionNetworkContext) registered : null;
    }

    @Override
    public TelvoRioApi.Response execute(Context context, Request request) throws IOException {
        HttpConnectionNetworkContext session = getNetworkContext();
        URI uri;
        try {
            // The URL is parsed first so a malformed one fails as an IOException before any
            // connection opens. The URI is also the key for cookie lookup and storage.
            uri = new URI(request.getUrl());
        } catch (URISyntaxException e) {
            throw new IOException("Bad URL: " + request.getUrl(), e);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            // A streamed response may take as long as the server needs.
            connection.setReadTimeout(request.isResponseInStream() ? 0 : READ_TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", getUserAgent(context));

            AppInfo appInfo = TelvoRioApi.getAppInfo();
            if (appInfo != null) {
                connection.setRequestProperty("X-HvApi-App-Name", appInfo.getAppName());
                connection.setRequestProperty("X-HvApi-App-Token", appInfo.getApplicationToken());
                // The version needs a context, so with a null context this header is left out.
                if (context != null) {
                    connection.setRequestProperty("X-HvApi-App-Version", appInfo.getApplicationVersion(context));
                }
            }

            if (session != null && request.isAuthenticated()) {
                // A token takes precedence: cookies and X-CSRFToken are sent only when there is no
                // token.
                if (session.hasAuthToken()) {
                    connection.setRequestProperty("Authorization", "Bearer " + session.getAuthToken());
                } else {
                    String cookies = session.getCookieHeader(uri);
                    if (cookies != null) {
                        connection.setRequestProperty("Cookie", cookies);
                    }
                    String csrf = session.getCsrfToken();
                    if (csrf != null && !csrf.isEmpty()) {
                        connection.setRequestProperty("X-CSRFToken", csrf);
                    }
                }
            }

            // Applied last, so a header the request names replaces the default of the same name,
            // including Authorization.
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getContentType());
                // Not in streaming mode: a streamed POST answered with 401 would throw instead of
                // returning the error body.
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            // Sends the request and waits for the status line. Everything read after this
            // describes the response.
            int code = connection.getResponseCode();
            Map<String, List<String>> headers = connection.getHeaderFields();
            if (session != null) {
                // Stored even for error statuses, so a session cookie set alongside an error is
                // kept.
                session.storeCookies(uri, headers);
            }

            // For error statuses getErrorStream can return null; the body text is then "".
            InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
            String text = (in != null) ? readAll(in, charsetOf(connection.getContentType())) : "";
            if (Log.isV) Log.v(TAG, request.getMethod() + " " + request.getUrl() + " -> " + code);
            return new TelvoRioApi.Response(code, connection.getResponseMessage(), text, headers);
        } finally {
            // Releases the connection on every path, including exceptions thrown while reading.
            connection.disconnect();
        }
    }

    /**
     * Takes the charset parameter of a Content-Type without quotes, for example "application/json;
     * charset=\"utf-8\"" gives "utf-8". It falls back to UTF-8 when the header or the parameter is
     * missing.
     */
    static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    /**
     * Buffers the whole stream in memory in 8 KB reads and closes it even when reading fails.
     */
    static String readAll(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, out of execute.
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
