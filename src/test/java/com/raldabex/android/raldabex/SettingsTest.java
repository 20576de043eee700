/*
 * Drives the app's settings and lock screens under Robolectric and checks what lands in
 * preferences. Each test seeds state through Saved, opens SettingsActivity or MainActivity with an
 * intent, then clicks preferences and dialog buttons through the helpers below. The helpers drain
 * the main looper after each step, so posted work and dialog callbacks run before the assertions.
 * Connections are read back through Connections.getConnections and global settings through the
 * default preferences. The "connection" extra picks the screen: a saved id, "new" or "list", while
 * an intent without it shows the general settings that hold the password.
 */
package com.raldabex.android.raldabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.raldabex.android.raldabex.settings.SettingsActivity;
import com.raldabex.android.raldabex.settings.SettingsFragment;
import com.raldabex.android.raldabex.settings.connections.ConnectionSettingsFragment;
import com.raldabex.android.raldabex.settings.connections.ConnectionsListSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric resets the application and its preferences between tests, so each test seeds only
 * what it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Robolectric keeps work posted to the main looper queued until the looper is idled, so every
     * helper that triggers UI work calls this before returning.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so the settings fragment is
     * attached when this returns.
     */
    private static ActivityController<SettingsActivity> open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /**
     * The id is a saved connection such as "connection_1" or one of the keywords "new" and "list",
     * as the tests below pass it.
     */
    private static ActivityController<SettingsActivity> open(String connection) {
        return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .setAction(Intent.ACTION_VIEW).putExtra("connection", connection));
    }

    /**
     * Casts whatever fragment fills the content root; these screens are platform
     * PreferenceFragments, not support ones.
     */
    private static PreferenceFragment shown(Activity a) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * performClick with the screen dispatches to the preference's click handling, which opens its
     * dialog if it has one; idling lets that dialog show before it is looked up.
     */
    private static void click(PreferenceFragment f, String key) {
        f.findPreference(key).performClick(f.getPreferenceScreen());
        idle();
    }

    /**
     * The most recently shown AlertDialog, which is the one the preceding click opened.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The preference's EditText is filled while its dialog is open, and only the positive button
     * stores the text and notifies the preference's listeners.
     */
    static void enter(PreferenceFragment f, String key, String text) {
        click(f, key);
        ((EditTextPreference) f.findPreference(key)).getEditText().setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * index counts the list's entries, not their stored values: for speech locales default, en-US,
     * de-DE, index 2 stores "de-DE".
     */
    private static void choose(PreferenceFragment f, String key, int index) {
        click(f, key);
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    @Test
    public void newConnectionNeedsANameAndOpensInTheMainScreen() {
        // With no saved connection, MainActivity forwards straight to settings with connection
        // "new".
        Intent next = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals("new", next.getStringExtra("connection"));
        // uName and uParam ride on the settings intent, and the assertions at the end expect them
        // on the MainActivity intent once the connection opens.
        ActivityController<SettingsActivity> c = open(next.putExtra("uName", "scene").putExtra("uParam", "evening"));
        PreferenceFragment f = shown(c.get());
        assertTrue(f instanceof ConnectionSettingsFragment);
        // A new connection has nothing to delete or share, and Open stays disabled until it has a
        // usable name and URL.
        assertNull(f.findPreference("pref_key_conn_delete"));
        assertNull(f.findPreference("pref_key_conn_share"));
        assertFalse(f.findPreference("pref_key_conn_open").isEnabled());

        // A name of only spaces still leaves Open disabled, so blank names count as missing.
        enter(f, "pref_key_conn_name", "  ");
        assertFalse(f.findPreference("pref_key_conn_open").isEnabled());
        enter(f, "pref_key_conn_url", " http://home.test/ ui\t");
        // Recreating the activity shows the unsaved URL survives a configuration change, since
        // entering just the name afterwards enables Open.
        SettingsActivity a = c.recreate().get();
        f = shown(a);
        enter(f, "pref_key_conn_name", "Home");
        assertTrue(f.findPreference("pref_key_conn_open").isEnabled());

        // Open saves the connection, records its id as last_connection in the default preferences
        // and starts MainActivity.
        click(f, "pref_key_conn_open");
        List<Connections.Connection> saved = Connections.getConnections(true);
        assertEquals(1, saved.size());
        assertEquals("Home", saved.get(0).name);
        assertEquals("http://home.test/ui", saved.get(0).url);
        assertEquals(saved.get(0).id, Saved.app().getString("last_connection", null));
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("scene", main.getStringExtra("uName"));
        assertEquals("evening", main.getStringExtra("uParam"));
    }

    /** Installs a speech recognizer that lists these languages, then starts the app again. */
    private static void recognizerSupports(String... languages) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo search = new ResolveInfo();
        search.activityInfo = new ActivityInfo();
        search.activityInfo.packageName = "recognizer.test";
        search.activityInfo.name = "recognizer.test.Search";
        search.activityInfo.metaData = new Bundle();
        search.activityInfo.metaData.putString(RecognizerIntent.DETAILS_META_DATA, "recognizer.test.Details");
        // Lets a query for web-search activities find this fake recognizer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_WEB_SEARCH), search);
        // Answers the language-details ordered broadcast; getResultExtras(true) creates the result
        // bundle if none exists, and the list there reaches whoever collects the broadcast's
        // result.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                        new ArrayList<>(Arrays.asList(languages)));
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        // Calling onCreate again lets the application's startup run after the recognizer exists;
        // idling delivers the broadcast and its result.
        app.onCreate();
        idle();
    }

    @Test
    public void connectionOptionsAreSavedForTheMainScreen() {
        // PIN and PUK are seeded so the end of the test can show that turning PIN saving off
        // clears both.
        Saved.connection("connection_1", "Home", "http://home.test").edit()
                .putString("pref_key_conn_pin", "1234").putString("pref_key_conn_puk", "5678").commit();
        recognizerSupports("en-US", "de-DE");
        PreferenceFragment f = shown(open("connection_1").get());
        // "default" comes first, followed by the recognizer's languages in the order it reported
        // them.
        assertArrayEquals(new CharSequence[]{"default", "en-US", "de-DE"},
                ((ListPreference) f.findPreference("pref_key_conn_speech_locale")).getEntryValues());

        // These switches are off here, so one click each turns them on.
        click(f, "pref_key_conn_kiosk");
        click(f, "pref_key_conn_rotation");
        click(f, "pref_key_conn_scanner");
        // Scale item 5 stores "2", so entry values differ from list positions.
        choose(f, "pref_key_conn_scale", 5);
        choose(f, "pref_key_conn_speech_locale", 2);
        // Turning savePin on keeps the seeded PIN.
        click(f, "pref_key_conn_pin_save");
        Connections.Connection c = Connections.getConnections(true).get(0);
        assertTrue(c.kiosk && c.lockRotation && c.showScanner && c.savePin);
        assertEquals("2", c.scale);
        assertEquals("de-DE", c.speechLocale);
        assertEquals("1234", c.pin);

        // A second click turns savePin off, which also removes the stored PIN and PUK.
        click(f, "pref_key_conn_pin_save");
        c = Connections.getConnections(true).get(0);
        assertFalse(c.savePin);
        assertNull(c.pin);
        assertNull(c.puk);
    }

    @Test
    public void locationAsksForPermissionAndADenialSwitchesItOff() {
        Saved.connection("connection_1", "Home", "http://home.test");
        SettingsActivity a = open("connection_1").get();
        PreferenceFragment f = shown(a);

        // Switching location on shows as checked at once and starts the platform permission
        // request, which Robolectric records as a started-for-result activity.
        click(f, "pref_key_conn_location");
        assertTrue(((SwitchPreference) f.findPreference("pref_key_conn_location")).isChecked());
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);

        // A result carrying PERMISSION_DENIED for the requested permission must store the switch
        // as off.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        assertFalse(Connections.getConnections(true).get(0).locationEnabled);
    }

    @Test
    public void deleteNeedsTwoTapsInARowAndRemovesTheConnection() {
        Saved.connection("connection_1", "Home", "http://home.test");
        Saved.connection("connection_2", "Office", "http://office.test");
        SettingsActivity a = open("connection_1").get();
        PreferenceFragment f = shown(a);
        Preference delete = f.findPreference("pref_key_conn_delete");

        // The first tap only arms deletion and changes the title to a confirmation prompt.
        click(f, "pref_key_conn_delete");
        assertEquals(a.getString(R.string.pref_title_conn_delete_confirm), delete.getTitle());
        // Tapping any other preference disarms it, restoring the title and leaving both
        // connections saved.
        click(f, "pref_key_conn_kiosk");
        assertEquals(a.getString(R.string.pref_title_conn_delete), delete.getTitle());
        assertEquals(2, Connections.getConnections(false).size());

        // Two taps in a row delete: the activity finishes, only connection_2 remains and
        // connection_1's preferences file is gone.
        click(f, "pref_key_conn_delete");
        click(f, "pref_key_conn_delete");
        assertTrue(a.isFinishing());
        List<Connections.Connection> left = Connections.getConnections(false);
        assertEquals(1, left.size());
        assertEquals("connection_2", left.get(0).id);
        // shared_prefs sits next to the files directory inside the app's data directory, so this
        // path reaches connection_1's XML file.
        assertFalse(new File(a.getFilesDir(), "../shared_prefs/connection_1.xml").exists());
    }

    @Test
    public void connectionListKeepsTheUsersOrderAndOpensAConnection() {
        // Stored positions 0, 1, 2 set the listed order; Cellar is saved with a null URL and still
        // gets a row.
        Saved.connection("connection_1", "Attic", "http://a.test").edit().putInt("pref_key_conn_position", 0).commit();
        Saved.connection("connection_2", "Barn", "http://b.test").edit().putInt("pref_key_conn_position", 1).commit();
        Saved.connection("connection_3", "Cellar", null).edit().putInt("pref_key_conn_position", 2).commit();
        SettingsActivity a = open("list").get();
        // The list fragment's root view is the RecyclerView itself, and each row is a TextView
        // showing the name.
        RecyclerView list = (RecyclerView) a.getFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals("Attic", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Cellar", ((TextView) list.getChildAt(2)).getText().toString());

        // long-press the first row and drag it below the second
        View first = list.getChildAt(0);
        // Touch the middle of the first row; coordinates are relative to the list, whose first row
        // starts at its top.
        float x = first.getWidth() / 2f;
        float y = first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second of looper time passes the long-press timeout, which starts the
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Six moves of a quarter row each carry the touch 1.5 rows down, past the middle of Barn's
        // row, so Attic swaps with Barn once.
        for (int step = 1; step <= 6; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + step * first.getHeight() / 4f, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + 1.5f * first.getHeight(), 0));
        idle();
        // The new order is already stored after the drop: Barn, Attic, Cellar.
        List<Connections.Connection> order = Connections.getConnections(false);
        assertEquals("Barn", order.get(0).name);
        assertEquals("Attic", order.get(1).name);
        assertEquals("Cellar", order.get(2).name);

        // Row 2 is still Cellar, so tapping it replaces the list with connection_3's settings and
        // puts the list on the back stack.
        list.getChildAt(2).performClick();
        idle();
        PreferenceFragment f = shown(a);
        assertTrue(f instanceof ConnectionSettingsFragment);
        // The connection screen reads and writes the preferences file named after the connection
        // id.
        assertEquals("connection_3", f.getPreferenceManager().getSharedPreferencesName());
        // Back pops this back stack on a device; Robolectric's Activity.onBackPressed only finishes
        assertTrue(a.getFragmentManager().popBackStackImmediate());
        assertTrue(a.getFragmentManager().findFragmentById(android.R.id.content) instanceof ConnectionsListSettingsFragment);
    }

    @Test
    public void generalSettingsSetBarsLockAndPassword() {
        Saved.connection("connection_1", "Home", "http://home.test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The navigation menu's settings item starts SettingsActivity on the general
        // SettingsFragment.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        SettingsActivity a = open(shadowOf(main).getNextStartedActivity()).get();
        PreferenceFragment f = shown(a);
        assertTrue(f instanceof SettingsFragment);
        // The first two entries start the connection list and a new connection, told apart by the
        // "connection" extra each intent carries.
        f.getPreferenceScreen().getPreference(0).performClick(f.getPreferenceScreen());
        assertEquals("list", shadowOf(a).getNextStartedActivity().getStringExtra("connection"));
        f.getPreferenceScreen().getPreference(1).performClick(f.getPreferenceScreen());
        Intent create = shadowOf(a).getNextStartedActivity();
        assertTrue(open(create).get().getFragmentManager().findFragmentById(android.R.id.content) instanceof ConnectionSettingsFragment);
        assertEquals("new", create.getStringExtra("connection"));

        // List positions map to stored values: appbar 1 is "no", sysbar 2 is "orientation",
        // password time 2 is "5".
        choose(f, "pref_appbar", 1);
        choose(f, "pref_sysbar", 2);
        choose(f, "pref_password_time", 2);
        // Lock on exit is on here, so one click stores false.
        click(f, "pref_password_onexit");
        assertEquals("no", Saved.app().getString("pref_appbar", null));
        assertEquals("orientation", Saved.app().getString("pref_sysbar", null));
        assertEquals("5", Saved.app().getString("pref_password_time", null));
        assertFalse(Saved.app().getBoolean("pref_password_onexit", true));

        // Without a password the dialog asks for a new one and hides Remove; OK then asks to
        // confirm, and a mismatch, even in letter case, starts over at New.
        click(f, "pref_password");
        AlertDialog d = dialog();
        EditText edit = ((EditTextPreference) f.findPreference("pref_password")).getEditText();
        View ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
        View remove = d.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(a.getString(R.string.pref_title_password_new), shadowOf(d).getTitle());
        assertTrue(remove.getVisibility() != View.VISIBLE);
        edit.setText("secret");
        ok.performClick();
        assertEquals(a.getString(R.string.pref_title_password_confirm), shadowOf(d).getTitle());
        edit.setText("secreT");
        ok.performClick();
        assertEquals(a.getString(R.string.pref_title_password_new), shadowOf(d).getTitle());
        // A matching confirmation stores the password in a form that does not contain the plain
        // text and updates the summary.
        edit.setText("secret");
        ok.performClick();
        edit.setText("secret");
        ok.performClick();
        idle();
        assertFalse(Saved.app().getString("pref_password", "").contains("secret"));
        assertEquals("Password set", f.findPreference("pref_password").getSummary());

        // With a password set the dialog first asks for the current one; the preference keeps its
        // single EditText, so edit still feeds this new dialog.
        click(f, "pref_password");
        d = dialog();
        ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
        remove = d.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(a.getString(R.string.pref_title_password_current), shadowOf(d).getTitle());
        edit.setText("guess");
        ok.performClick();
        // A wrong guess changes the title and keeps Remove hidden.
        assertEquals(a.getString(R.string.pref_title_password_wrong), shadowOf(d).getTitle());
        assertTrue(remove.getVisibility() != View.VISIBLE);
        edit.setText("secret");
        ok.performClick();
        // The right password reveals Remove, which stores an empty password and resets the
        // summary.
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        idle();
        assertEquals("", Saved.app().getString("pref_password", null));
        assertEquals("Password not set", f.findPreference("pref_password").getSummary());
    }

    @Test
    public void lockedAppAsksForThePasswordOverAnyScreenUntilTheTimeout() {
        Saved.connection("connection_1", "Home", "http://home.test");
        // A timeout of "1" is stored before the password, so the relock after one minute below
        // comes from this setting.
        Saved.app().edit().putString("pref_password_time", "1").commit();
        PreferenceFragment f = shown(open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get());
        // Sets "pw" by entering it twice, once as the new password and once to confirm it.
        click(f, "pref_password");
        ((EditTextPreference) f.findPreference("pref_password")).getEditText().setText("pw");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditTextPreference) f.findPreference("pref_password")).getEditText().setText("pw");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a password stored, MainActivity starts locked and puts PasswordFragment over its
        // content.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PasswordFragment);

        EditText password = a.findViewById(R.id.password);
        password.setText("wrong");
        a.findViewById(R.id.password_ok).performClick();
        // A wrong password clears the field and leaves the password screen up.
        assertEquals("", password.getText().toString());
        password.setText("pw");
        a.findViewById(R.id.password_ok).performClick();
        // The right one removes the fragment and stores locked as false.
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertFalse(Saved.app().getBoolean("locked", true));

        // A pause and resume within the timeout keeps the app unlocked.
        c.pause().resume();
        assertNull(a.getSupportFragmentManager().findFragmentById(android.R.id.content));
        // the wall clock that the lock reads does not follow Robolectric's: move the unlock back
        Saved.app().edit().putLong("last_unlock", Saved.app().getLong("last_unlock", 0) - 60000).commit();
        // Advancing Robolectric's clock a minute runs main-looper work due in that time, after
        // which the password screen is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PasswordFragment);

        // While locked, SettingsActivity shows the password screen too.
        SettingsActivity s = open(new Intent(a, SettingsActivity.class)).get();
        assertTrue(s.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PasswordFragment);
    }

    @Test
    public void leavingTheAppLocksItOnlyWhenLockOnExitIsOn() {
        // The password is stored as plain "pw" with the app unlocked, which the final step relies
        // on.
        Saved.app().edit().putString("pref_password", "pw").putBoolean("locked", false).commit();
        Saved.connection("connection_1", "Home", "http://home.test");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();

        // With lock on exit not stored, a pause leaves the app unlocked; each check waits a second
        // of looper time so delayed work after the pause has run.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Saved.app().getBoolean("locked", true));

        Saved.app().edit().putBoolean("pref_password_onexit", false).commit();
        c.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Saved.app().getBoolean("locked", true));

        // Only with lock on exit stored as true does a pause set locked.
        Saved.app().edit().putBoolean("pref_password_onexit", true).commit();
        c.resume().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Saved.app().getBoolean("locked", false));

        // a password saved before passwords were hashed still unlocks
        MainActivity a = c.resume().get();
        // Idling lets the resumed, locked activity show the password screen before its views are
        // looked up.
        idle();
        ((EditText) a.findViewById(R.id.password)).setText("pw");
        a.findViewById(R.id.password_ok).performClick();
        assertFalse(Saved.app().getBoolean("locked", true));
    }
}
