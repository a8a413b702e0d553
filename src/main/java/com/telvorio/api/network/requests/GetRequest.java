/*
 * A GET with no body; the one-argument constructor sends the session, the other can leave it out.
 */
package com.telvorio.api.network.requests;

public class GetRequest extends Request {
    private final boolean authenticated;

    public GetRequest(String url) {
        this(url, true);
    }

    /** @param authenticated false to send the request without the session */
    public GetRequest(String url, boolean authenticated) {
        super(url);
        this.authenticated = authenticated;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    /**
     * TelvoRioApi treats 401 as logout only for authenticated requests.
     */
    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }
}
