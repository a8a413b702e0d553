/*
 * Holds one login session that both request paths share: an optional bearer token and a single
 * in-memory cookie store. HttpConnectionRestClient reads the token, cookie header and CSRF value
 * from here and writes the response cookies back. The OkHttp client built by getClient uses the
 * same store through a cookie jar, so a cookie set on one path is sent on the other. reset clears
 * both the token and the cookies at once.
 */
package com.telvorio.api.network;

import android.content.Context;
import android.net.Uri;

import com.telvorio.api.utils.KnownServers;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * The session for HttpURLConnection and OkHttp requests: a bearer token when the user logged in
 * with one, otherwise the cookies the server set (with its "csrftoken" cookie echoed in the
 * X-CSRFToken header).
 */
public class HttpConnectionNetworkContext extends NetworkContext {
    public static final String CSRF_COOKIE = "csrftoken";

    private final Context context;
    /**
     * A null store makes CookieManager keep cookies in its default in-memory store. ACCEPT_ALL
     * stores every cookie the server sets, whatever its domain.
     */
    private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /**
     * Volatile because OkHttp interceptor threads and the REST client read it without taking a
     * lock.
     */
    private volatile String authToken;
    /**
     * Built once on first use under the lock of getClient, then reused for every later call.
     */
    private OkHttpClient client;

    public HttpConnectionNetworkContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean hasAuthToken() {
        // The field is read only once here, so the null check and the empty check test the same
        // value.
        String token = authToken;
        return token != null && !token.isEmpty();
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    /** The value of the server's CSRF cookie, or null. */
    public String getCsrfToken() {
        // Searches the whole store regardless of URL and returns the first cookie with that name.
        for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
            if (CSRF_COOKIE.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    @Override
    public void reset() {
        // The OkHttp client stays valid after this, because its jar reads the same store on each
        // request.
        authToken = null;
        cookieManager.getCookieStore().removeAll();
    }

    /** The "Cookie" header value for a URL, or null when no cookie applies. */
    String getCookieHeader(URI uri) throws IOException {
        // The empty map stands for the request's own headers. The result holds the stored cookies
        // that match the URI under the key "Cookie".
        Map<String, List<String>> cookies = cookieManager.get(uri, Collections.<String, List<String>>emptyMap());
        List<String> values = cookies.get("Cookie");
        if (values == null || values.isEmpty()) {
            return null;
        }
        StringBuilder header = new StringBuilder();
        for (String value : values) {
            // Joins the values into one header, for example "a=1; csrftoken=x".
            if (header.length() > 0) header.append("; ");
            header.append(value);
        }
        return header.toString();
    }

    void storeCookies(URI uri, Map<String, List<String>> headers) throws IOException {
        // CookieManager parses the Set-Cookie headers in the map and stores the cookies under the
        // URI.
        cookieManager.put(uri, headers);
    }

    /** An OkHttp client on the same session (cookies, token). */
    public synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            // Turns OkHttp cookies back into Set-Cookie strings so the shared
                            // CookieManager parses and stores them like HttpURLConnection
                            // responses.
                            List<String> setCookies = new ArrayList<>();
                            for (Cookie cookie : cookies) {
                                setCookies.add(cookie.toString());
                            }
                            try {
                                storeCookies(url.uri(), Collections.singletonMap("Set-Cookie", setCookies));
                            } catch (IOException e) {
                                // A malformed cookie is dropped.
                            }
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            List<Cookie> result = new ArrayList<>();
                            // Only the name and value are copied, and the domain is set to the
                            // request host. Unlike HttpConnectionRestClient, this path sends
                            // cookies even when a token is set.
                            for (HttpCookie cookie : cookieManager.getCookieStore().get(url.uri())) {
                                result.add(new Cookie.Builder().name(cookie.getName()).value(cookie.getValue())
                                        .domain(url.host()).build());
                            }
                            return result;
                        }
                    })
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            okhttp3.Request request = chain.request();
                            // The token goes only to the app's servers, never to file hosts.
                            if (hasAuthToken() && request.header("Authorization") == null
                                    && KnownServers.isKnownHost(Uri.parse(request.url().toString()))) {
                                request = request.newBuilder().header("Authorization", "Bearer " + authToken).build();
                            }
                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return client;
    }
}
