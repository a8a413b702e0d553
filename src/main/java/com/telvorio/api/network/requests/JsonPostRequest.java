/*
 * Sends a JSON object as UTF-8, with the session; getBody() serializes it on each call, so later
 * edits to the object are sent.
 */
package com.telvorio.api.network.requests;

import org.json.JSONObject;

import java.nio.charset.Charset;

/** POSTs a JSON object. */
public class JsonPostRequest extends Request {
    private final JSONObject body;

    public JsonPostRequest(String url, JSONObject body) {
        super(url);
        // A null body is sent as {}.
        this.body = (body != null) ? body : new JSONObject();
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public byte[] getBody() {
        return body.toString().getBytes(Charset.forName("UTF-8"));
    }
}
