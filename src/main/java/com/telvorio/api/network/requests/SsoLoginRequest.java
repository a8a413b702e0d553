package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.AppInfo;

/**
 * Finishes an SSO login once the browser came back: trades the secret from
 * {@link SsoLoginCheckRequest} for a session.
 *
 * POST {host}/api/v1/sso/token/   (sent without a session)
 * body     {"secret": "<secret>", "appName": "<app name>", "appToken": "<application token>"}
 * 2xx      (200) {"access_token": "<token>"}; the token becomes the session's token.
 * errors   403 while the login in the browser is not complete; 404 for an unknown secret.
 */
public class SsoLoginRequest extends LoginPostRequest {

    public SsoLoginRequest(Context context, String host, String secret, AppInfo appInfo) {
        super(host + "/api/v1/sso/token/", "appName", (appInfo != null) ? appInfo.getAppName() : null,
                "appToken", (appInfo != null) ? appInfo.getApplicationToken() : null, "secret", secret);
    }
}
