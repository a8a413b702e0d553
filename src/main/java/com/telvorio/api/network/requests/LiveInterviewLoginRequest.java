package com.telvorio.api.network.requests;

import android.content.Context;

/**
 * Logs a participant into a live interview with the interview code and the participant code.
 *
 * POST {host}/api/v1/live/login/   (sent without a session)
 * body     {"code": "<interview code>", "participantCode": "<participant code>"}
 * 2xx      (200) {"access_token": "<token>"}; the token becomes the session's token.
 * errors   400 {"error": "AutoLoginFeatureDisabled"} when the account does not allow logging in
 *          by code; 400 without that error for an unknown code pair.
 */
public class LiveInterviewLoginRequest extends LoginPostRequest {

    public LiveInterviewLoginRequest(String host, String code, String participantCode, Context context) {
        super(host + "/api/v1/live/login/", "code", code, "participantCode", participantCode);
    }
}
