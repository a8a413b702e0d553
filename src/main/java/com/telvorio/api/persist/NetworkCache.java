package com.telvorio.api.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvorio.api.logging.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Key to string store behind the offline copy of the models (their JSON, saved by key). It shares
 * the preference store it is given with other settings, so it remembers which keys it wrote and
 * clear() removes only those.
 */
public class NetworkCache {

    private static final String TAG = "NetworkCache";

    /** The list of keys written through this cache; written out by apply() and clear(). */
    private static final String KEYS = "NetworkCache_keys";

    private final SharedPreferences prefs;
    private Set<String> keys;
    private boolean keysChanged;

    public NetworkCache(Context context, SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * The value saved under key, or null.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Saves value under key; a null value removes the key.
     */
    public void putString(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        prefs.edit().putString(key, value).apply();
        synchronized (this) {
            if (getKeys().add(key))
                keysChanged = true;
        }
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
        synchronized (this) {
            if (getKeys().remove(key))
                keysChanged = true;
        }
    }

    /**
     * Writes out the list of keys added or removed since the last call.
     */
    public synchronized void apply() {
        if (keysChanged) {
            prefs.edit().putString(KEYS, new JSONArray(getKeys()).toString()).apply();
            keysChanged = false;
        }
    }

    /**
     * Removes everything saved through this cache.
     */
    public synchronized void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : getKeys())
            editor.remove(key);
        editor.remove(KEYS).commit();
        keys.clear();
        keysChanged = false;
        if (Log.isD) Log.d(TAG, "Cleared");
    }

    private Set<String> getKeys() {
        if (keys == null) {
            keys = new HashSet<String>();
            String saved = prefs.getString(KEYS, null);
            if (saved != null) {
                try {
                    JSONArray array = new JSONArray(saved);
                    for (int i = 0; i < array.length(); i++)
                        keys.add(array.getString(i));
                } catch (JSONException e) {
                    if (Log.isE) Log.e(TAG, "Bad key list", e);
                }
            }
        }
        return keys;
    }
}
