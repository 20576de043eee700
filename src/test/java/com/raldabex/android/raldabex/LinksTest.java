/*
 * Tests connection links end to end under Robolectric. The settings screen's share item builds a
 * link from a saved connection. The share screen sends that link through a chooser or rejects
 * unsuitable NFC tags. The link activity turns links back into saved connections or opens the main
 * screen. The preferences are seeded through Saved before each activity is built with setup.
 */
package com.raldabex.android.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.raldabex.android.raldabex.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * This is the link the share tests expect: the name, then the percent-encoded URL, then kiosk,
     * scale, lockRotation, speech and codeScanner in that order. The tests compare the whole
     * string, so changing the parameter order breaks them.
     */
    private static final String SHARED = "https://share.vendor.example/c?name=Home&url=http%3A%2F%2Fhome.test%2Fui"
            + "&kiosk=true&scale=2&lockRotation=1&speech=de-DE&codeScanner=true";

    /**
     * Opens settings as a view intent would, with the connection id in the "connection" extra.
     */
    private static SettingsActivity settings(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .setAction(Intent.ACTION_VIEW).putExtra("connection", id);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void clickShare(SettingsActivity a) {
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        Preference share = f.findPreference("pref_key_conn_share");
        share.performClick(f.getPreferenceScreen());
    }

    private static Intent open(String link) {
        // The link activity is expected to hand off and finish at once; the tests check the intent
        // it started.
        UriIntentActivity a = Robolectric.buildActivity(UriIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void shareBuildsTheLinkOfTheConnectionAndSendsIt() {
        // Each saved option maps to one link parameter. The kiosk, rotation and scanner switches
        // set to true appear as kiosk=true, lockRotation=1 and codeScanner=true, as SHARED shows.
        Saved.connection("connection_1", "Home", "http://home.test/ui").edit()
                .putBoolean("pref_key_conn_kiosk", true).putString("pref_key_conn_scale", "2")
                .putBoolean("pref_key_conn_rotation", true).putString("pref_key_conn_speech_locale", "de-DE")
                .putBoolean("pref_key_conn_scanner", true).commit();
        SettingsActivity a = settings("connection_1");
        clickShare(a);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SHARED, next.getStringExtra("uri"));

        ShareConnectionActivity s = Robolectric.buildActivity(ShareConnectionActivity.class, next).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        // The send button is found by position, as the third child of the layout root, so
        // reordering that layout breaks this lookup.
        Button send = (Button) screen.getChildAt(2);
        ((EditText) s.findViewById(R.id.share_conn_ucmd_name)).setText("scene");
        // With a name but an empty parameter the link is sent unchanged; once the parameter is set
        // too, both uName and uParam are appended.
        send.performClick();
        assertEquals(SHARED, sentText(s));
        ((EditText) s.findViewById(R.id.share_conn_ucmd_param)).setText("evening");
        send.performClick();
        assertEquals(SHARED + "&uName=scene&uParam=evening", sentText(s));
    }

    private static String sentText(ShareConnectionActivity s) {
        // The chooser wraps the real send intent in EXTRA_INTENT, so the text is read from the
        // inner intent.
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNeedsANameAndAUrl() {
        // One connection lacks a name and the other lacks a URL, so each check below fails for a
        // single reason.
        Saved.connection("connection_1", null, "http://home.test");
        Saved.connection("connection_2", "Home", null);

        SettingsActivity a = settings("connection_1");
        clickShare(a);
        assertEquals("Set the name", ShadowToast.getTextOfLatestToast());
        a = settings("connection_2");
        clickShare(a);
        assertEquals("Set the URL", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void tagsHeldToTheShareScreenGetTheLinkOrReportWhyNot() {
        // NFC is made to look present, both as hardware and as a package feature, before the share
        // screen is built.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent share = new Intent(RuntimeEnvironment.getApplication(), ShareConnectionActivity.class).putExtra("uri", SHARED);
        ActivityController<ShareConnectionActivity> c = Robolectric.buildActivity(ShareConnectionActivity.class, share).setup();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(c.get());
        // The share screen turns on NFC foreground dispatch for itself while resumed, and turns it
        // off again on pause.
        assertSame(c.get(), shadowOf(adapter).getEnabledActivity());

        // A tag that offers no technologies at all is reported as unsupported.
        c.newIntent(tagIntent(new int[0], new Bundle[0]));
        assertEquals("Error: NFC Tag not supported", ShadowToast.getTextOfLatestToast());

        // A tag that offers NDEF, but in read-only mode, is reported as not writable.
        Bundle readOnly = new Bundle();
        readOnly.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        readOnly.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        c.newIntent(tagIntent(new int[]{TagTechnology.NDEF}, new Bundle[]{readOnly}));
        assertEquals("Error: NFC Tag not writable", ShadowToast.getTextOfLatestToast());

        c.pause();
        assertSame(c.get(), shadowOf(adapter).getDisabledActivity());
    }

    private static Intent tagIntent(int[] technologies, Bundle[] extras) {
        // The calls differ only in the technology list and its per-technology extras.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, technologies, extras, 0);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void sharedLinkCreatesTheSameConnectionAndOpensItForReview() {
        // The shared link with a user command creates a connection holding every option from the
        // link. It then opens that connection's settings for review and passes uName and uParam on
        // as extras.
        Intent next = open(SHARED + "&uName=scene&uParam=evening");
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("scene", next.getStringExtra("uName"));
        assertEquals("evening", next.getStringExtra("uParam"));

        // Exactly one connection is saved, under the id that the settings intent carries.
        List<Connections.Connection> saved = Connections.getConnections(true);
        assertEquals(1, saved.size());
        Connections.Connection c = saved.get(0);
        assertEquals(next.getStringExtra("connection"), c.id);
        assertEquals("Home", c.name);
        assertEquals("http://home.test/ui", c.url);
        assertTrue(c.kiosk && c.lockRotation && c.showScanner);
        assertEquals("2", c.scale);
        assertEquals("de-DE", c.speechLocale);

        // A second link with the same URL reuses that connection instead of adding another one. It
        // opens the main screen, stores the connection as last_connection, and the count stays at
        // one.
        Intent again = open("https://link.domotics.example/?url=http://home.test/ui&uName=scene&uParam=on");
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(c.id, Saved.app().getString("last_connection", null));
        assertEquals(1, Connections.getConnections(true).size());
    }

    @Test
    public void linkDefaultsANewConnectionAndWithoutUrlOpensTheMainScreen() {
        // A link that gives only a URL fills every other field with its default: the name New
        // connection, scale 1, the locale default and every switch off.
        open("http://link.domotics.example/?url=http://other.test");
        Connections.Connection c = Connections.getConnections(true).get(0);
        assertEquals("New connection", c.name);
        assertEquals("1", c.scale);
        assertEquals("default", c.speechLocale);
        assertFalse(c.kiosk || c.lockRotation || c.showScanner);

        // A link without url goes straight to the main screen and still carries the user command.
        Intent next = open("https://link.domotics.example/?uName=scene&uParam=on");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("scene", next.getStringExtra("uName"));
    }

    @Test
    public void userCommandOfALinkReachesThePageOnceItHasLoaded() {
        // The connection already exists, so the link opens the main screen, which runs the command
        // only after the page reports it has finished loading.
        Saved.connection("connection_1", "Home", "http://home.test");
        Intent next = open("https://link.domotics.example/?url=http://home.test&uName=scene&uParam=on");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView view = a.findViewById(R.id.webview);
        // On the first finished page the command runs as a virtualremote call, with the parameter
        // first and the name second.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://home.test?");
        assertEquals("client.sendCommand('/x/virtualremote', \"on\", \"scene\");",
                shadowOf(view).getLastEvaluatedJavascript());

        // A second finish only sets window.parent, so the command runs once.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://home.test?");
        assertEquals("window.parent=AndroidApp;", shadowOf(view).getLastEvaluatedJavascript());
    }
}
