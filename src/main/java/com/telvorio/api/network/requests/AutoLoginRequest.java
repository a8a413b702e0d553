package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.TelvoRioApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with the code of a direct access link (one interview, no password).
 *
 * POST {host}/api/v1/auto-login/   (sent without a session)
 * body     {"code": "<direct access code>"}
 * 2xx      (200) {"access_token": "<token>"} and headers X-HvApi-InterviewId, X-HvApi-PositionId,
 *          X-HvApi-Email (each may be absent); the token becomes the session's token.
 * errors   404 for an unknown code; 403 {"error": "AutoLoginTooManyViews"} when the link was used
 *          too often.
 */
public class AutoLoginRequest extends JsonPostRequest {

    public AutoLoginRequest(String host, String directAccessCode, Context context) {
        super(host + "/api/v1/auto-login/", body(directAccessCode));
    }

    private static JSONObject body(String code) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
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
