/*
 * Whatever the intent's action, any broadcast received calls the shared download manager's
 * cancelAllDownloads with false.
 */
package com.telvorio.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvorio.manager.persist.AppState;

public class DownloadReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        AppState.getInstance().getDownloadManager().cancelAllDownloads(false);
    }
}
