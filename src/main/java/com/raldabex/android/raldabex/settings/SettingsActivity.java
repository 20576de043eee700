/*
 * Chooses which settings fragment to show from the launching intent: the connection list, one
 * connection's editor, or the general settings.
 */
package com.raldabex.android.raldabex.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.raldabex.android.raldabex.settings.connections.ConnectionSettingsFragment;
import com.raldabex.android.raldabex.settings.connections.ConnectionsListSettingsFragment;

public class SettingsActivity extends AppCompatActivityWithBackButton {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Fragment fragment;
        // A VIEW intent must carry a "connection" extra, or this throws. The value "list" picks
        // the list, and any other value is passed on as the connection id; "new" makes the editor
        // start a fresh connection.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String id = intent.getExtras().getString("connection");
            if (id.equals("list")) {
                fragment = new ConnectionsListSettingsFragment();
            } else {
                fragment = new ConnectionSettingsFragment();
                Bundle args = new Bundle();
                args.putString("id", id);
                fragment.setArguments(args);
            }
        } else {
            fragment = new SettingsFragment();
        }
        // After a restart, such as a rotation, the platform has already restored the fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
