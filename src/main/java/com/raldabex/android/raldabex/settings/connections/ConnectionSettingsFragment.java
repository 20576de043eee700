/*
 * Edits one connection whose settings live in a SharedPreferences file named by the connection id.
 * A "new" id gets a fresh timestamp id; delete and share are hidden, and open stays disabled until
 * a non-blank name is entered. Listeners reject blank names, clear the stored PIN and PUK when
 * saving them is switched off, and request coarse location when location is enabled. Clicks drive
 * a two-tap delete, opening the connection in MainActivity, and sharing a URI built from the same
 * query parameters that UriIntentActivity reads.
 */
package com.raldabex.android.raldabex.settings.connections;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.raldabex.android.raldabex.RaldabexApp;
import com.raldabex.android.raldabex.MainActivity;
import com.raldabex.android.raldabex.R;
import com.raldabex.android.raldabex.ShareConnectionActivity;
import com.raldabex.android.raldabex.settings.prefs.PreviewListPreference;

public class ConnectionSettingsFragment extends PreferenceFragment {

    /**
     * Serves both as the preference file name and as the value saved as "last_connection" when the
     * connection is opened.
     */
    private String connectionId;
    /**
     * The first delete tap only sets this flag; the second tap deletes. Any other click clears it
     * again.
     */
    private boolean deleteConfirmed;
    /**
     * Matched in onRequestPermissionsResult to know which request is answering.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deleteConfirmed = false;
        Bundle args = getArguments();
        // The arguments must contain "id"; SettingsActivity supplies it.
        connectionId = args.getString("id");
        // "new" is swapped for a fresh timestamp id before the preference file is chosen, so a new
        // file is created; the arguments keep that id for when the fragment is restored.
        boolean newConnection = "new".equals(connectionId);
        if (newConnection) {
            connectionId = args.getString("new_id", "connection_" + System.currentTimeMillis());
            args.putString("new_id", connectionId);
        }

        // Must precede inflation so every preference reads and writes this connection's file
        // instead of the default one.
        getPreferenceManager().setSharedPreferencesName(connectionId);
        addPreferencesFromResource(R.xml.pref_connection);

        final Preference openPref = findPreference("pref_key_conn_open");
        if (newConnection) {
            Preference deletePref = findPreference("pref_key_conn_delete");
            Preference sharePref = findPreference("pref_key_conn_share");
            getPreferenceScreen().removePreference(deletePref);
            getPreferenceScreen().removePreference(sharePref);
            // Opening is disabled until the name listener accepts a name.
            openPref.setEnabled(false);
        }

        findPreference("pref_key_conn_name").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Returning false rejects the edit and keeps the old value, so names such as "   "
                // are refused.
                if (((String) o).trim().isEmpty()) {
                    return false;
                }

                openPref.setEnabled(true);
                return true;
            }

        });

        findPreference("pref_key_conn_pin_save").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean newValue = (Boolean) o;
                // Turning saving off removes both stored codes, because putString with null clears
                // a key.
                if (!newValue) {
                    getPreferenceManager().getSharedPreferences().edit()
                            .putString("pref_key_conn_pin", null)
                            .putString("pref_key_conn_puk", null)
                            .apply();
                }
                return true;
            }

        });

        PreviewListPreference languages = (PreviewListPreference) findPreference("pref_key_conn_speech_locale");
        // The same strings serve as shown labels and as stored values, so the stored locale is the
        // displayed language code.
        CharSequence[] charSequences = RaldabexApp.supportedSpeechLanguages.toArray(new String[0]);
        languages.setEntryValues(charSequences);
        languages.setEntries(charSequences);

        SwitchPreference useLocation = (SwitchPreference) findPreference("pref_key_conn_location");
        // findPreference returns null when the key is not in the inflated XML, hence the guard.
        if (useLocation != null) {
            useLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Runtime permission is only needed from API 23. Returning true turns the
                    // switch on at once; a refusal is undone in onRequestPermissionsResult.
                    if ((boolean) newValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                    return true;
                }

            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array means the request was cancelled, and it is treated like a denial.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            ((SwitchPreference) findPreference("pref_key_conn_location")).setChecked(false);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Deleting only removes the name key from this connection's file, then leaves the screen.
        if (preference.getKey().equals("pref_key_conn_delete")) {
            if (deleteConfirmed) {
                getPreferenceManager().getSharedPreferences().edit()
                        .putString("pref_key_conn_name", null)
                        .apply();
                getActivity().onBackPressed();
            } else {
                deleteConfirmed = true;
                // Changes the title to the confirmation prompt so the user knows a second tap
                // deletes.
                preference.setTitle(R.string.pref_title_conn_delete_confirm);
            }
        } else {
            // deletePref is null for a new connection because it was removed in onCreate.
            deleteConfirmed = false;
            Preference deletePref = findPreference("pref_key_conn_delete");
            if (deletePref != null) {
                deletePref.setTitle(R.string.pref_title_conn_delete);
            }
            if (preference.getKey().equals("pref_key_conn_open")) {
                // Uses the same key UriIntentActivity sets, in the default preferences.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("last_connection", connectionId)
                        .apply();

                Activity activity = getActivity();
                Intent intent = new Intent(activity, MainActivity.class);
                // Forwards the values that UriIntentActivity placed on the SettingsActivity
                // intent; each is null when absent.
                intent.putExtra("uName", activity.getIntent().getStringExtra("uName"));
                intent.putExtra("uParam", activity.getIntent().getStringExtra("uParam"));
                startActivity(intent);
            } else if (preference.getKey().equals("pref_key_conn_share")) {
                SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                String name = sp.getString("pref_key_conn_name", null);
                String url = sp.getString("pref_key_conn_url", null);
                boolean kiosk = sp.getBoolean("pref_key_conn_kiosk", false);
                String scale = sp.getString("pref_key_conn_scale", "1");
                boolean rotation = sp.getBoolean("pref_key_conn_rotation", false);
                String speechLocale = sp.getString("pref_key_conn_speech_locale", "default");
                boolean codeScanner = sp.getBoolean("pref_key_conn_scanner", false);
                boolean isValid = true;

                // Name is checked before URL, so at most one toast appears.
                if (name == null || name.isEmpty()) {
                    isValid = false;
                    Toast.makeText(getActivity(), "Set the name", Toast.LENGTH_SHORT).show();
                } else if (url == null || url.isEmpty()) {
                    isValid = false;
                    Toast.makeText(getActivity(), "Set the URL", Toast.LENGTH_SHORT).show();
                }

                if (isValid) {
                    // The flag parameters are only added when true, and speech is left out for
                    // "default". For example, name "My Home" with kiosk on and scale "1" gives
                    // name=My%20Home&url=…&kiosk=true&scale=1. UriIntentActivity reads "1" as
                    // locked rotation, because any value other than "0" counts.
                    Uri.Builder uriBuilder = Uri.parse("https://share.vendor.example/c").buildUpon();
                    uriBuilder.appendQueryParameter("name", name);
                    uriBuilder.appendQueryParameter("url", url);
                    if (kiosk) {
                        uriBuilder.appendQueryParameter("kiosk", "true");
                    }
                    uriBuilder.appendQueryParameter("scale", scale);
                    if (rotation) {
                        uriBuilder.appendQueryParameter("lockRotation", "1");
                    }
                    if (!"default".equals(speechLocale)) {
                        uriBuilder.appendQueryParameter("speech", speechLocale);
                    }
                    if (codeScanner) {
                        uriBuilder.appendQueryParameter("codeScanner", "true");
                    }
                    Intent intent = new Intent(getActivity(), ShareConnectionActivity.class);
                    intent.putExtra("uri", uriBuilder.build().toString());
                    startActivity(intent);
                }
            }
        }
        // Every click, including delete and share, still reaches the default handling.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

}
