package com.telvorio.api.network.requests;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.TelvoRioApi;

/**
 * Starts an SSO login: the server answers with a secret for this app and the URL of the
 * customer's login page, to be opened in a browser.
 *
 * POST {url}/api/v1/sso/start/   (sent without a session; url is the host, or the host with the
 *          customer's subdomain as its first label)
 * body     {"appName": "<app name>", "appToken": "<application token>"}
 * 2xx      201 {"secret": "<secret>", "url": "<login page URL>"}; any other answer fails.
 */
public class SsoLoginCheckRequest extends LoginPostRequest {

    public SsoLoginCheckRequest(String url, AppInfo appInfo) {
        super(url + "/api/v1/sso/start/", "appName", (appInfo != null) ? appInfo.getAppName() : null,
                "appToken", (appInfo != null) ? appInfo.getApplicationToken() : null);
    }

    /** Its answer is a secret, not a session. */
    @Override
    public void onSessionGranted(NetworkContext networkContext, TelvoRioApi.Response response) {
    }
}
