/*
 * JsonPostRequest's JSON body and session, sent as PUT; a null body still becomes {}.
 */
package com.telvorio.api.network.requests;

/** PUTs a JSON object. */
public class JsonPutRequest extends JsonPostRequest {

    public JsonPutRequest(String url, org.json.JSONObject body) {
        super(url, body);
    }

    @Override
    public String getMethod() {
        return "PUT";
    }
}
