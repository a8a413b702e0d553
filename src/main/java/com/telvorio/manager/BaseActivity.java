/*
 * Base activity that exposes the app-wide AppState singleton and its UI state, and ties the shared
 * video manager and auto-play callbacks to the lifecycle. Callbacks bound to this activity's
 * fragment manager are installed on resume and cleared on pause, so auto-play only reaches the
 * fragments of a resumed activity.
 */
package com.telvorio.manager;

import android.support.v4.app.FragmentActivity;

import com.telvorio.manager.persist.AppState;
import com.telvorio.manager.persist.UiState;
import com.telvorio.manager.video.AutoPlayFragmentDelegator;

public class BaseActivity extends FragmentActivity {

    public AppState getState() {
        return AppState.getInstance();
    }

    public UiState getUiState() {
        return getState().getUiState();
    }

    @Override protected void onDestroy() {
        // The video manager is released before the framework's own teardown runs.
        getState().getVideoManager().onDestroy();
        super.onDestroy();
    }

    @Override protected void onPause() {
        super.onPause();
        getState().getVideoManager().onPause();
        getState().getAutoPlayManager().setAutoPlayCallbacks(null);
    }

    @Override protected void onResume() {
        super.onResume();
        getState().getVideoManager().onResume();
        getState().getAutoPlayManager().setAutoPlayCallbacks(new AutoPlayFragmentDelegator(getSupportFragmentManager()));
    }
}
