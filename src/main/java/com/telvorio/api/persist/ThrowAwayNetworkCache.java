package com.telvorio.api.persist;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A NetworkCache for one direct-access login: its own preference file, emptied each time one is
 * made, so nothing of an earlier login is read back.
 */
public class ThrowAwayNetworkCache extends NetworkCache {

    private static final String PREFS = "ThrowAwayNetworkCache";

    public ThrowAwayNetworkCache(Context context) {
        super(context, emptied(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)));
    }

    private static SharedPreferences emptied(SharedPreferences prefs) {
        prefs.edit().clear().commit();
        return prefs;
    }
}
