package com.telvorio.api.network.requests;

import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.TelvoRioApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs one step of a login without the session: a JSON object of the given names and values.
 * The "access_token" of a successful answer becomes the session's token.
 */
abstract class LoginPostRequest extends JsonPostRequest {

    /** @param namesAndValues the body's fields: name, value, name, value...; a null value is left out */
    LoginPostRequest(String url, Object... namesAndValues) {
        super(url, body(namesAndValues));
    }

    private static JSONObject body(Object[] namesAndValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return body;
    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public void onSessionGranted(NetworkContext networkContext, TelvoRioApi.Response response) {
        takeAccessToken(networkContext, response);
    }
}
