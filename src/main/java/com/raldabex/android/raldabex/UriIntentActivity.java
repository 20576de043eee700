/*
 * Handles a VIEW intent whose URI carries connection settings, then always finishes itself without
 * showing anything. If the "url" query parameter exactly matches an existing connection, it
 * records that connection as the last one and opens MainActivity. Otherwise it writes a new
 * connection preference file from the query parameters and opens SettingsActivity on it. Without a
 * "url" parameter it just opens MainActivity. In each case the "uName" and "uParam" parameters are
 * forwarded as extras.
 */
package com.raldabex.android.raldabex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

import com.raldabex.android.raldabex.settings.SettingsActivity;

import java.util.List;

public class UriIntentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        Log.i("UriIntentActivity", "onCreate() - Intent data " + data);
        if (data != null) {
            Intent intent;
            String url = data.getQueryParameter("url");
            if (url != null) {
                final List<Connections.Connection> connections = Connections.getConnections(true);
                Connections.Connection connection = null;
                for (Connections.Connection conn : connections) {
                    if (url.equals(conn.url)) {
                        connection = conn;
                        break;
                    }
                }
                if (connection != null) {
                    // MainActivity is opened after this, and the value is stored under the same
                    // key that ConnectionSettingsFragment writes when a connection is opened.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("last_connection", connection.id).apply();
                    intent = new Intent(this, MainActivity.class);
                } else {
                    // Uses the same "connection_" + timestamp naming that
                    // ConnectionSettingsFragment uses for new connections.
                    String preferencesName = "connection_" + System.currentTimeMillis();
                    String name = data.getQueryParameter("name");
                    if (name == null) {
                        name = "New connection";
                    }
                    // Any of these parameters may be null when absent from the URI.
                    String kiosk = data.getQueryParameter("kiosk");
                    String scale = data.getQueryParameter("scale");
                    String lockRotation = data.getQueryParameter("lockRotation");
                    String speech = data.getQueryParameter("speech");
                    String codeScanner = data.getQueryParameter("codeScanner");
                    SharedPreferences sp = getSharedPreferences(preferencesName, MODE_PRIVATE);
                    // parseBoolean gives true only for "true" in any letter case, so a missing
                    // kiosk or codeScanner value means false. putString with null leaves scale and
                    // speech unset.
                    sp.edit()
                            .putString("pref_key_conn_name", name)
                            .putString("pref_key_conn_url", url)
                            .putBoolean("pref_key_conn_kiosk", Boolean.parseBoolean(kiosk))
                            .putString("pref_key_conn_scale", scale)
                            .putBoolean("pref_key_conn_rotation", lockRotation != null && !lockRotation.equals("0"))
                            .putString("pref_key_conn_speech_locale", speech)
                            .putBoolean("pref_key_conn_scanner", Boolean.parseBoolean(codeScanner))
                            .apply();

                    // SettingsActivity treats a VIEW action with this id as a request to edit that
                    // single connection.
                    intent = new Intent(this, SettingsActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("connection", preferencesName);
                }
            } else {
                intent = new Intent(this, MainActivity.class);
            }
            // Each extra is null if the parameter is missing.
            intent.putExtra("uName", data.getQueryParameter("uName"));
            intent.putExtra("uParam", data.getQueryParameter("uParam"));
            startActivity(intent);
        }
        // Runs even when the intent carries no data, so this activity never stays on screen.
        finish();
    }
}
