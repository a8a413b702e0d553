/*
 * One shared instance is reached through getInstance. show and close have empty bodies, so calling
 * them changes nothing.
 */
package com.telvorio.manager.views;

import android.app.Activity;
import android.view.View;

public class LoadingCacheOverlay {
    public static final String TAG = "LoadingCacheStatus";

    private static final LoadingCacheOverlay instance = new LoadingCacheOverlay();
    View mainView;

    public void show(Activity activity) {
    }

    public void close(Activity activity) {
    }

    public static LoadingCacheOverlay getInstance() {
        return instance;
    }
}
