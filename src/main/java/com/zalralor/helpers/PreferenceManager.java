/*
 * Thin wrapper over the default SharedPreferences; each get() builds a fresh wrapper, and a
 * boolean never written reads false.
 */
package com.zalralor.helpers;

import android.content.SharedPreferences;

/**
 * The app's default shared preferences.
 */
public class PreferenceManager {

    private final SharedPreferences prefs;

    private PreferenceManager(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PreferenceManager get() {
        return new PreferenceManager(android.preference.PreferenceManager.getDefaultSharedPreferences(App.get()));
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        // apply() writes to disk in the background, but later reads in the same process see the
        // new value at once.
        prefs.edit().putBoolean(key, value).apply();
    }
}
