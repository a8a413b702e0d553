/*
 * DELETE with no body, sent with the session by Request's defaults.
 */
package com.telvorio.api.network.requests;

public class DeleteRequest extends Request {

    public DeleteRequest(String url) {
        super(url);
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
