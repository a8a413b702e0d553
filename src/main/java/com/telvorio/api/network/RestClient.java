package com.telvorio.api.network;

import android.content.Context;
import android.os.Build;

import com.telvorio.api.network.requests.Request;

import java.io.IOException;

/**
 * Performs one HTTP exchange for {@link TelvoRioApi}.
 */
public abstract class RestClient {

    /**
     * Sends the request and returns the server's answer, whatever its status.
     * @throws IOException when no answer came (no connection, timeout)
     */
    public abstract TelvoRioApi.Response execute(Context context, Request request) throws IOException;

    /** "AppName/version (Android release; model)", from the registered AppInfo. */
    public static String getUserAgent(Context context) {
        AppInfo appInfo = TelvoRioApi.getAppInfo();
        String app = "TelvoRio";
        if (appInfo != null) {
            app = appInfo.getAppName();
            if (context != null) {
                app += "/" + appInfo.getApplicationVersion(context);
            }
        }
        return app + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
