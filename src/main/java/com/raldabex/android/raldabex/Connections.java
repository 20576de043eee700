/*
 * Finds saved connections by scanning the app's shared-preferences directory for files whose names
 * start with "connection_". Each match is loaded into a Connection that reads the preferences file
 * of the same name. A connection with a blank name has its file deleted during the scan; the rest
 * are returned sorted by a stored position. A Connection reads its settings into fields once, at
 * construction. Its setters update the field and write the same key back, so the fields and
 * storage stay in step only through those setters.
 */
package com.raldabex.android.raldabex;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages the user application connections
 */
public class Connections {

    /**
     * Gets all defined connections
     *
     * @param checkValid whether uncompleted connections should be ignored
     * @return a list of valid connections ordered by user custom position
     */
    public static List<Connection> getConnections(boolean checkValid) {
        List<Connection> list = new ArrayList<>();
        // The preferences directory sits beside the files directory in the app's data folder, so
        // it is reached by going up one level from getFilesDir().
        File prefDir = new File(RaldabexApp.getContext().getFilesDir(), "../shared_prefs");
        File[] files = prefDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.startsWith("connection_")) {
                    // The id is the file name up to its first dot, so "connection_3.xml" gives
                    // "connection_3". getSharedPreferences maps that id back to the same file.
                    String id = fileName.substring(0, fileName.indexOf('.'));
                    Connection connection = new Connection(id);
                    // A name that is null, empty or only whitespace marks the connection as
                    // unusable, so its file is removed instead of being listed.
                    if (connection.name == null || connection.name.trim().isEmpty()) {
                        // delete this invalid connection
                        file.delete();
                    } else if (!checkValid || connection.url != null) {
                        // When checkValid is set, a connection without a URL is skipped but kept
                        // on disk. Otherwise every named connection is returned.
                        list.add(connection);
                    }
                }
            }
        }

        // Sort in the defined (user) order
        Collections.sort(list);
        return list;
    }

    /**
     * Instantiate this class to get and manage connection settings (SharedPreferences)
     */
    public static class Connection implements Comparable<Connection> {
        public final String id;
        public final String name;
        public final String url;
        public final boolean savePin;
        public final boolean kiosk;
        public final String scale;
        public final boolean locationEnabled;
        public final boolean lockRotation;
        public final String speechLocale;
        public final boolean showScanner;
        public int position;
        public String pin, puk;
        public String beacons;
        public String cookieKey;
        public String clientId;

        Connection(String id) {
            this.id = id;
            SharedPreferences prefs = RaldabexApp.getContext().getSharedPreferences(id, Context.MODE_PRIVATE);
            this.name = prefs.getString("pref_key_conn_name", null);
            this.url = prefs.getString("pref_key_conn_url", null);
            this.savePin = prefs.getBoolean("pref_key_conn_pin_save", false);
            this.kiosk = prefs.getBoolean("pref_key_conn_kiosk", false);
            this.scale = prefs.getString("pref_key_conn_scale", "1");
            this.locationEnabled = prefs.getBoolean("pref_key_conn_location", false);
            this.lockRotation = prefs.getBoolean("pref_key_conn_rotation", false);
            this.speechLocale = prefs.getString("pref_key_conn_speech_locale", "default");
            this.showScanner = prefs.getBoolean("pref_key_conn_scanner", false);
            // A missing position defaults to Integer.MAX_VALUE, so connections the user never
            // ordered sort after those that were ordered.
            this.position = prefs.getInt("pref_key_conn_position", Integer.MAX_VALUE);
            this.pin = prefs.getString("pref_key_conn_pin", null);
            this.puk = prefs.getString("pref_key_conn_puk", null);
            this.beacons = prefs.getString("pref_key_conn_beacons", null);
            this.cookieKey = prefs.getString("pref_key_conn_cookieKey", null);
            this.clientId = prefs.getString("pref_key_conn_clientId", null);
        }

        public void setPosition(int position) {
            this.position = position;
            // apply() writes asynchronously, but the field is already updated, so code holding
            // this object sees the new value at once.
            getPreferencesEditor().putInt("pref_key_conn_position", position).apply();
        }

        public void setPin(String pin) {
            this.pin = pin;
            getPreferencesEditor().putString("pref_key_conn_pin", pin).apply();
        }

        public void setPuk(String puk) {
            this.puk = puk;
            getPreferencesEditor().putString("pref_key_conn_puk", puk).apply();
        }

        public void setBeacons(String beacons) {
            this.beacons = beacons;
            getPreferencesEditor().putString("pref_key_conn_beacons", beacons).apply();
        }

        public void setCookieKey(String cookieKey) {
            this.cookieKey = cookieKey;
            getPreferencesEditor().putString("pref_key_conn_cookieKey", cookieKey).apply();
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
            getPreferencesEditor().putString("pref_key_conn_clientId", clientId).apply();
        }

        private SharedPreferences.Editor getPreferencesEditor() {
            return RaldabexApp.getContext().getSharedPreferences(id, Context.MODE_PRIVATE).edit();
        }

        @Override
        public int compareTo(@NonNull Connection o) {
            // Integer.compare avoids the overflow a subtraction would hit when one position is
            // Integer.MAX_VALUE. Equal positions compare as 0, and because Collections.sort is
            // stable, those connections keep the order listFiles returned them in.
            return Integer.compare(position, o.position);
        }
    }
}
