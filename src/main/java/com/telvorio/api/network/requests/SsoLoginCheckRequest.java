package com.telvorio.api.network.requests;

import com.telvorio.api.network.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts an SSO login: the server answers with a secret for this app and the URL of the
 * customer's login page, to be opened in a browser.
 *
 * POST {url}/api/v1/sso/start/   (sent without a session; url is the host, or the host with the
 *          customer's subdomain as its first label)
 * body     {"appName": "<app name>", "appToken": "<application token>"}
 * 2xx      201 {"secret": "<secret>", "url": "<login page URL>"}; any other answer fails.
 */
public class SsoLoginCheckRequest extends JsonPostRequest {

    public SsoLoginCheckRequest(String url, AppInfo appInfo) {
        super(url + "/api/v1/sso/start/", appBody(appInfo));
    }

    static JSONObject appBody(AppInfo appInfo) {
        JSONObject body = new JSONObject();
        try {
            if (appInfo != null) {
                body.put("appName", appInfo.getAppName());
                body.put("appToken", appInfo.getApplicationToken());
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
}
