package com.telvorio.api.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telvorio.api.logging.Log;

/**
 * The app's own version, as the manifest gives it. This is the version sent to the server, which
 * answers with UnsupportedVersion when it is too old.
 */
public class Version {
    public static final String TAG = "Version";

    /**
     * The manifest's versionName, or null if the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (Log.isE) Log.e(TAG, "No package info for " + context.getPackageName(), e);
            return null;
        }
    }
}
