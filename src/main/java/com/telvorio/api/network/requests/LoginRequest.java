package com.telvorio.api.network.requests;

import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.TelvoRioApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs a user in with email and password and gets an auth token.
 *
 * POST {host}/api/v1/tokens/   (sent without a session)
 * body     {"username": "<email>", "password": "<password>"}
 * 2xx      (201) {"access_token": "<token>", "id": "<token id>"} and header X-HvApi-Id: <token id>
 *          (the id is what DELETE {host}/api/v1/tokens/{id}/ takes at logout);
 *          later requests send "Authorization: Bearer <token>".
 * errors   401 {"error": "BadCredentials"}, 403 {"error": "InCooldownPeriod"} (too many failed
 *          tries), 403 {"error": "PasswordResetRequired"}.
 */
public class LoginRequest extends JsonPostRequest {

    public LoginRequest(String host, String username, String password) {
        super(host + "/api/v1/tokens/", body(username, password));
    }

    private static JSONObject body(String username, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("password", password);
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
