package com.telvorio.api.network.requests;

import android.content.Context;
import android.net.Uri;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.network.TelvoRioApi;

/**
 * Asks whether this app version is still supported; sent with the session, so it also tells
 * whether a stored token is still valid.
 *
 * GET {host}/api/v1/version/?app=<app name>&version=<version name>&platform=android
 *          (with "Authorization: Bearer <token>")
 * 2xx      (200) {"supported": true}; the body is not read.
 * errors   401 when the token is missing, unknown or expired (the library then calls onLogout);
 *          400 {"error": "UnsupportedVersion"} for a version the server no longer supports.
 */
public class VersionCheckRequest extends GetRequest {

    public VersionCheckRequest(String host, Context context) {
        super(url(host, context));
    }

    private static String url(String host, Context context) {
        AppInfo appInfo = TelvoRioApi.getAppInfo();
        String app = (appInfo != null) ? appInfo.getAppName() : "";
        String version = (appInfo != null && context != null) ? appInfo.getApplicationVersion(context) : "";
        return host + "/api/v1/version/?app=" + Uri.encode(app) + "&version=" + Uri.encode(version)
                + "&platform=android";
    }
}
