/*
 * Holds one HttpConnectionNetworkContext for the whole process and a fixed AppInfo. init creates
 * that context on its first call and registers it as the NetworkContext instance. Each RestClient
 * from the AppInfo is built on that shared context, so init must run first; before that
 * getNetworkContext returns null and new clients would get a null context.
 */
package com.telvorio.manager.utils;

import android.content.Context;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.HttpConnectionRestClient;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.utils.Version;

public class AppInfoProvider {
    static HttpConnectionNetworkContext networkContext;

    public static void init(Context context) {
        // Later calls are ignored, so the Context passed on the first call is the one kept.
        if (networkContext == null) {
            networkContext = new HttpConnectionNetworkContext(context);
            NetworkContext.setInstance(networkContext);
        }
    }

    public static HttpConnectionNetworkContext getNetworkContext() {
        return networkContext;
    }

    public static AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Reports the version name through Version, asks for no login per request and no wait for
     * network, and returns fixed app name and token strings.
     */
    private static AppInfo appInfo = new AppInfo() {
        @Override
        public String getApplicationVersion(Context applicationContext) {
            return Version.getVersionName(applicationContext);
        }

        @Override
        public RestClient newRestClientInstance() {
            // A new client on each call, all sharing the static networkContext.
            return new HttpConnectionRestClient(networkContext);
        }

        @Override
        public boolean doLoginForEachRequest() {
            return false;
        }

        @Override
        public boolean doWaitForNetwork() {
            return false;
        }

        @Override
        public String getAppName() {
            return "TelvoRioPro";
        }

        @Override
        public String getApplicationToken() {
            return "TelvoRio Android Manager App";
        }
    };
}
