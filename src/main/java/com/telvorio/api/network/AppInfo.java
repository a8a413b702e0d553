package com.telvorio.api.network;

import android.content.Context;

/**
 * What the app tells the library about itself: its name, version and token (sent with every
 * request) and how requests are made.
 */
public interface AppInfo {
    String getApplicationVersion(Context applicationContext);

    /** A new client for one exchange with the server. */
    RestClient newRestClientInstance();

    boolean doLoginForEachRequest();

    boolean doWaitForNetwork();

    String getAppName();

    String getApplicationToken();
}
