package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.TelvoRioApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs a participant into a live interview with the interview code and the participant code.
 *
 * POST {host}/api/v1/live/login/   (sent without a session)
 * body     {"code": "<interview code>", "participantCode": "<participant code>"}
 * 2xx      (200) {"access_token": "<token>"}; the token becomes the session's token.
 * errors   400 {"error": "AutoLoginFeatureDisabled"} when the account does not allow logging in
 *          by code; 400 without that error for an unknown code pair.
 */
public class LiveInterviewLoginRequest extends JsonPostRequest {

    public LiveInterviewLoginRequest(String host, String code, String participantCode, Context context) {
        super(host + "/api/v1/live/login/", body(code, participantCode));
    }

    private static JSONObject body(String code, String participantCode) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("participantCode", participantCode);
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
