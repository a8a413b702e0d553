package com.telvorio.api.network.requests;

import android.content.Context;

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
public class AutoLoginRequest extends LoginPostRequest {

    public AutoLoginRequest(String host, String directAccessCode, Context context) {
        super(host + "/api/v1/auto-login/", "code", directAccessCode);
    }
}
