/*
 * Makes the action bar's up arrow act as back: onCreate turns the arrow on when a support action
 * bar exists, and a tap on the home item goes to onBackPressed.
 */
package com.raldabex.android.raldabex.settings;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * An activity whose action bar shows the up arrow, which goes back.
 */
public class AppCompatActivityWithBackButton extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Activities without a support action bar skip this step and work as before.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
