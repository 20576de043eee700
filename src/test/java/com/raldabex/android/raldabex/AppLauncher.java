/*
 * Drives the launcher activity through setup and prints its title, the titles of any preference
 * items it shows, and any page it loaded. If it started another activity, the launcher is paused
 * and that settings activity is built from the same intent. A name and URL are entered through
 * SettingsTest.enter and Open is clicked. The intent this starts goes back to the paused launcher
 * through newIntent, and the launcher is described again after resume.
 */
package com.raldabex.android.raldabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as Android would and prints what a user sees; with nothing
 * saved it fills in the new-connection settings with the URL given as raldabex.url and opens it.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The launcher class comes from the package's launch intent instead of being named in the
        // code.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        describe(main.get());

        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // When the launcher started nothing else, the run ends after the first description.
        if (next == null) {
            return;
        }
        // The launcher is paused first, as it would be when the settings screen comes in front of
        // it.
        main.pause();
        System.out.println("Opens: " + next.getComponent().getShortClassName() + " for connection "
                + next.getStringExtra("connection"));
        Activity settings = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        describe(settings);

        PreferenceFragment form = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The raldabex.url system property overrides the local default.
        String url = System.getProperty("raldabex.url", "http://localhost:8080/");
        SettingsTest.enter(form, "pref_key_conn_name", "Home");
        SettingsTest.enter(form, "pref_key_conn_url", url);
        System.out.println("Typed name Home and URL " + url + ", tapped Open");
        form.findPreference("pref_key_conn_open").performClick(form.getPreferenceScreen());
        // The intent started by Open is delivered to the existing launcher instead of a new
        // instance, and resume then lets it load.
        main.newIntent(shadowOf(settings).getNextStartedActivity()).resume();
        describe(main.get());
    }

    private static void describe(Activity activity) {
        System.out.println("Activity: " + activity.getClass().getName() + " titled \"" + activity.getTitle() + "\"");
        Object shown = activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Only preference screens are listed, as their item titles separated by commas.
        if (shown instanceof PreferenceFragment) {
            PreferenceScreen screen = ((PreferenceFragment) shown).getPreferenceScreen();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                items.append(i == 0 ? "" : ", ").append(screen.getPreference(i).getTitle());
            }
            System.out.println("Shows: " + shown.getClass().getSimpleName() + " [" + items + "]");
        }
        WebView web = activity.findViewById(R.id.webview);
        // The shadow records the last URL given to loadUrl; null means nothing has been loaded
        // yet.
        if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
            System.out.println("WebView loads: " + shadowOf(web).getLastLoadedUrl());
        }
    }
}
