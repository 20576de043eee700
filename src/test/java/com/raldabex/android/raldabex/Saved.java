/*
 * Seeds preferences for Robolectric tests: a private file named by the connection id holding its
 * name and URL, plus the app's default preferences.
 */
package com.raldabex.android.raldabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

/** Writes what the app would have saved before a test starts it. */
final class Saved {
    static SharedPreferences connection(String id, String name, String url) {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences(id, Context.MODE_PRIVATE);
        // commit() stores the values synchronously, so they are in place before a test opens an
        // activity.
        sp.edit().putString("pref_key_conn_name", name).putString("pref_key_conn_url", url).commit();
        return sp;
    }

    static SharedPreferences app() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
