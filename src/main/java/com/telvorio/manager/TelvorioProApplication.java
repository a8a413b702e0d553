/*
 * Process-wide startup. It works out the debug flag once, configures the API client with app info
 * and debug mode, and initialises the app info provider and the shared AppState. Logs go to
 * analytics only when the debug flag is off.
 */
package com.telvorio.manager;

import android.support.multidex.MultiDexApplication;

import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.utils.AppInfoProvider;
import com.telvorio.manager.utils.LocalConstants;

public class TelvorioProApplication extends MultiDexApplication {

    @Override public void onCreate() {
        super.onCreate();

        // Computed first because the API setup and the log routing below both read it.
        LocalConstants.DEBUG_BUILD = LocalConstants.isDebugFlagOn(this);

        TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
        TelvoRioApi.setDebug(LocalConstants.DEBUG_BUILD);

        AppInfoProvider.init(getApplicationContext());
        AppState.onApplicationCreate(this);

        Log.USE_ANALYTICS_LOGS = !LocalConstants.DEBUG_BUILD;
    }

}
