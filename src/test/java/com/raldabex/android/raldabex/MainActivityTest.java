/*
 * Tests the main screen under Robolectric: how a saved connection becomes the loaded URL and the
 * screen options, the drawer's connection list, and the visibility of the app and system bars. It
 * also covers the messages the page posts through the AndroidApp JavaScript interface, speech and
 * barcode results, certificate prompts, load errors, downloads, the about screen and back
 * handling. Each test seeds preferences through Saved before start(), because the checks depend on
 * what setup reads. post() idles the main looper after each message, so work the message queued
 * has run before the asserts.
 */
package com.raldabex.android.raldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start, post-create, resume and visible, so the first page load has
     * happened when this returns.
     */
    private static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview));
    }

    /**
     * Calls the same object the page reaches as AndroidApp, with null as the second argument, then
     * drains the main looper.
     */
    private static void post(MainActivity a, String message) {
        ((JSInterface) web(a).getJavascriptInterface("AndroidApp")).postMessage(message, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a second of frames, as the screen would, so that the drawer's animation runs. */
    private static void drawFrames(Activity a) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Fifty steps of 20 ms move the clock on by one second, with a draw after each step so
        // that frame-driven animation code runs; a small bitmap is enough to draw into.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void opensTheSavedConnectionAsSet() {
        // Kiosk and a scale of 1.5 are appended to the URL. The scanner switch shows the scanner
        // icon, and the rotation switch locks the screen to portrait.
        Saved.connection("connection_1", "Home", "http://home.test/ui").edit()
                .putBoolean("pref_key_conn_kiosk", true).putString("pref_key_conn_scale", "1.5")
                .putBoolean("pref_key_conn_scanner", true).putBoolean("pref_key_conn_rotation", true).commit();
        MainActivity a = start().get();

        // The base URL has no query, so "?" is added and each option follows with "&", which gives
        // the leading "?&".
        assertEquals("http://home.test/ui?&kiosk=true&scale=1.5", web(a).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.findViewById(R.id.scanner_icon).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals("connection_1", Saved.app().getString("last_connection", null));
        // A saved connection's page is expected to block mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) a.findViewById(R.id.webview)).getSettings().getMixedContentMode());
        NavigationView nav = a.findViewById(R.id.nav_view);
        // With only one connection saved, the drawer's connections group stays hidden.
        assertFalse(nav.getMenu().findItem(R.id.nav_connections).isVisible());
    }

    @Test
    public void plainConnectionAddsNothingAndHidesTheScanner() {
        // A URL that already has a query, with no options set, is loaded exactly as saved.
        Saved.connection("connection_1", "Home", "http://home.test/?a=1");
        MainActivity a = start().get();

        assertEquals("http://home.test/?a=1", web(a).getLastLoadedUrl());
        assertEquals(View.GONE, a.findViewById(R.id.scanner_icon).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    @Test
    public void drawerListsConnectionsInOrderAndOpensTheTappedOne() {
        // The position values, not the ids, decide the drawer order, so connection_2 at position 0
        // comes first. connection_3 has no URL and is left out of the list, which leaves two
        // items.
        Saved.connection("connection_1", "Kitchen", "http://k.test").edit().putInt("pref_key_conn_position", 1).commit();
        Saved.connection("connection_2", "Attic", "http://a.test").edit().putInt("pref_key_conn_position", 0).commit();
        Saved.connection("connection_3", "Unfinished", null);
        Saved.app().edit().putString("last_connection", "connection_1").commit();
        MainActivity a = start().get();

        NavigationView nav = a.findViewById(R.id.nav_view);
        MenuItem connections = nav.getMenu().findItem(R.id.nav_connections);
        assertTrue(connections.isVisible());
        Menu list = connections.getSubMenu();
        assertEquals(2, list.size());
        assertEquals("Attic", list.getItem(0).getTitle());
        assertEquals("Kitchen", list.getItem(1).getTitle());
        assertTrue(list.getItem(1).isChecked());
        // last_connection picks both the connection that opens and the checked item. With no
        // options set, a URL without a query only gains a "?".
        assertEquals("http://k.test?", web(a).getLastLoadedUrl());

        // Tapping an item loads that connection and stores it as last_connection.
        nav.getMenu().performIdentifierAction(list.getItem(0).getItemId(), 0);
        assertEquals("http://a.test?", web(a).getLastLoadedUrl());
        assertEquals("connection_2", Saved.app().getString("last_connection", null));
    }

    @Test
    public void appBarAndSystemBarFollowTheSettings() {
        Saved.connection("connection_1", "Home", "http://home.test");
        // "no" hides the action bar and sets fullscreen. "auto" shows both bars in portrait and
        // hides both in landscape. "yes" shows both even in landscape.
        Saved.app().edit().putString("pref_appbar", "no").putString("pref_sysbar", "no").commit();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        assertFalse(a.getSupportActionBar().isShowing());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        Saved.app().edit().putString("pref_appbar", "auto").putString("pref_sysbar", "auto").commit();
        // A pause and resume picks up the changed settings without recreating the activity.
        c.pause().resume();
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RuntimeEnvironment.setQualifiers("+land");
        // The qualifiers switch to landscape and the new configuration is passed in, so "auto" can
        // react to the orientation.
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertFalse(a.getSupportActionBar().isShowing());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        Saved.app().edit().putString("pref_appbar", "yes").putString("pref_sysbar", "yes").commit();
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void pageMessagesStoreLoginDataAndAnswerPinAndPuk() {
        Saved.connection("connection_1", "Home", "http://home.test").edit().putBoolean("pref_key_conn_pin_save", true).commit();
        MainActivity a = start().get();

        // Each message is a command, a colon and comma-separated fields. start gives the client id
        // and a cookie, and the later login replaces that cookie with its own, so cookie2 is kept.
        // login also gives the pin and the puk. beacons gives a semicolon list, which is stored
        // whole.
        post(a, "start:x,cookie1,client1");
        post(a, "login:1234,5678,cookie2");
        post(a, "beacons:b1;b2");
        Connections.Connection saved = Connections.getConnections(true).get(0);
        assertEquals("cookie2", saved.cookieKey);
        assertEquals("client1", saved.clientId);
        assertEquals("1234", saved.pin);
        assertEquals("5678", saved.puk);
        assertEquals("b1;b2", saved.beacons);

        // With save pin on, pin and puk requests are answered from the stored values as login.pin
        // and login.puk calls.
        post(a, "pin");
        assertEquals("login.pin('1234');", web(a).getLastEvaluatedJavascript());
        post(a, "puk");
        assertEquals("login.puk('1234','5678');", web(a).getLastEvaluatedJavascript());

        // A failed login clears the stored pin and puk.
        post(a, "loginerror");
        saved = Connections.getConnections(true).get(0);
        assertNull(saved.pin);
        assertNull(saved.puk);
    }

    @Test
    public void pinIsNeitherSavedNorAnsweredWithoutSavePin() {
        Saved.connection("connection_1", "Home", "http://home.test");
        MainActivity a = start().get();

        // Without the save-pin switch the cookie is still stored, but the pin is dropped and a pin
        // request gets no login call.
        post(a, "login:1234,5678,cookie2");
        post(a, "pin");
        Connections.Connection saved = Connections.getConnections(true).get(0);
        assertNull(saved.pin);
        assertEquals("cookie2", saved.cookieKey);
        // String.valueOf turns a missing script, which would be null, into text that startsWith
        // can test.
        assertFalse(String.valueOf(web(a).getLastEvaluatedJavascript()).startsWith("login"));
    }

    @Test
    public void pageMessagesCopyShareAndStartSpeechAndScan() {
        Saved.connection("connection_1", "Home", "http://home.test");
        MainActivity a = start().get();

        // copy puts the text on the clipboard and shows a toast. share opens a chooser. speech and
        // codescan start the recognizer and the scanner intent.
        post(a, "copy:some text");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("some text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text Copied", ShadowToast.getTextOfLatestToast());

        post(a, "share:look");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("look", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        post(a, "speech");
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(a).getNextStartedActivity().getAction());
        post(a, "codescan");
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void speechGoesToThePageAndRepliesAreShownAndSpoken() {
        Saved.connection("connection_1", "Home", "http://home.test");
        MainActivity a = start().get();

        a.findViewById(R.id.speech_icon).performClick();
        Intent ask = shadowOf(a).getNextStartedActivity();
        // When the connection has no speech locale, recognition uses the device's default language
        // tag.
        assertEquals(Locale.getDefault().toLanguageTag(), ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The heard text contains quotes, to check that they are escaped inside the string passed
        // to client.sendToNLP.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("lights \"on\"")));
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, heard);
        assertEquals("client.sendToNLP(\"lights \\\"on\\\"\")", web(a).getLastEvaluatedJavascript());

        // A reply is JSON. Its message is shown as a toast and spoken, and the mic turns to its
        // check icon. A reply without a locale is still spoken.
        post(a, "speechreply:{\"message\":\"Done\",\"locale\":\"en-GB\"}");
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init success is delivered by hand before the spoken text is checked.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Done", shadowOf(tts).getLastSpokenText());
        assertEquals(R.drawable.avd_mic_to_check_24dp, speechIcon(a));
        post(a, "speechreply:{\"message\":\"No locale\"}");
        assertEquals("No locale", shadowOf(tts).getLastSpokenText());

        // A reply with question set to true starts recognition again, with the message as its
        // prompt.
        post(a, "speechreply:{\"message\":\"Which room?\",\"question\":true,\"locale\":\"en-GB\"}");
        assertEquals("Which room?", shadowOf(a).getNextStartedActivity().getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        // A reply with error set to true turns the mic to its warning icon.
        post(a, "speechreply:{\"error\":true}");
        assertEquals(R.drawable.avd_mic_to_warn_24dp, speechIcon(a));
    }

    private static int speechIcon(MainActivity a) {
        // The resource the drawable was created from tells which animated icon is shown.
        return shadowOf(((ImageView) a.findViewById(R.id.speech_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void speechFailuresTurnTheMicToWarn() {
        Saved.connection("connection_1", "Home", "http://home.test").edit()
                .putString("pref_key_conn_speech_locale", "de-DE").commit();
        MainActivity a = start().get();

        // A reply that is not JSON counts as a failure and shows the warning icon.
        post(a, "speechreply:not json");
        assertEquals(R.drawable.avd_mic_to_warn_24dp, speechIcon(a));

        a.findViewById(R.id.speech_icon).performClick();
        Intent ask = shadowOf(a).getNextStartedActivity();
        // A connection's speech locale overrides the device language.
        assertEquals("de-DE", ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // An empty message still counts as success and shows the check icon.
        post(a, "speechreply:{\"message\":\"\"}");
        assertEquals(R.drawable.avd_mic_to_check_24dp, speechIcon(a));
        // Cancelled recognition turns the mic to its warning icon.
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(R.drawable.avd_mic_to_warn_24dp, speechIcon(a));

        // checkActivities(true) makes startActivity fail when no activity resolves the intent,
        // which leads to the "Speech not supported" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.speech_icon).performClick();
        assertEquals("Speech not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCodesReachThePageOrOpenLinks() {
        Saved.connection("connection_1", "Home", "http://home.test").edit().putBoolean("pref_key_conn_scanner", true).commit();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();

        a.findViewById(R.id.scanner_icon).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The result is delivered between pause and resume, as it would arrive when the scanner
        // closes.
        c.pause();
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        c.resume();
        // A scanned code is sent as a virtualremote command whose name is "code:" followed by the
        // barcode format.
        assertEquals("client.sendCommand('/x/virtualremote', \"4006381333931\", \"code:EAN_13\");",
                web(a).getLastEvaluatedJavascript());

        // A scanned link is not sent to the page; it starts the link activity with that URI as its
        // data.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://link.domotics.example/?url=http://x.test"));
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(UriIntentActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(Uri.parse("https://link.domotics.example/?url=http://x.test"), link.getData());

        // A cancelled scan without data shows the "No data" toast.
        shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("No data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAScannerTheInstallScreenOpensTheStore() {
        Saved.connection("connection_1", "Home", "http://home.test").edit().putBoolean("pref_key_conn_scanner", true).commit();
        MainActivity a = start().get();
        // Because unresolved intents now fail, tapping the scanner icon shows the install fragment
        // instead of a scan.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        a.findViewById(R.id.scanner_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof InstallBarcodeScannerFragment);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // installScanner is called directly with a null view and starts a view intent for the
        // scanner's store page.
        a.installScanner(null);
        assertEquals(Uri.parse("market://details?id=com.google.zxing.client.android"),
                shadowOf(a).getNextStartedActivity().getData());
    }

    /**
     * Two different Base64-encoded certificates, used to tell a certificate that is already known
     * from one that has changed.
     */
    private static final String HOME_A = "MIIBgTCCASegAwIBAgIUROSrat8mb2iy5FuhotwPpx6SOjQwCgYIKoZIzj0EAwIwFTETMBEGA1UEAwwKaG9tZWEudGVzdDAgFw0yNjEyMTIxODM5MTlaGA8yMTI2MTExODE4MzkxOVowFTETMBEGA1UEAwwKaG9tZWEudGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABNPhZXVJKXoW81r0pvrmoOhkwc5P9l1i1L/tBupB4FMvSPlMtHZb4d+W7MiVzDcz5OyWT6IV4ptygTtLelxu/u6jUzBRMB0GA1UdDgQWBBR9GN1YuvlVdEwGU5EEKqFqDHkXCjAfBgNVHSMEGDAWgBR9GN1YuvlVdEwGU5EEKqFqDHkXCjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIFSCnaq1OdaD/NZNP190KRjOsrJCrb8rFmh3AiSQMyV0AiEA83fjSs6CKTOqdDeygTw/iKLvOjkVvcxfj/24sG5iC7c=";
    private static final String HOME_B = "MIIBgTCCASegAwIBAgIUeJvwYvwACzRinziWVm4EUP9Bp1EwCgYIKoZIzj0EAwIwFTETMBEGA1UEAwwKaG9tZWIudGVzdDAgFw0yNjEyMTIxODM5MTlaGA8yMTI2MTExODE4MzkxOVowFTETMBEGA1UEAwwKaG9tZWIudGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHaJ/qbCzmqagE8KgcSlQzWdt2RVXViUlow146U4IdK4UBijdn/HMRYffrDd5mA3n255bPRRLDgDHnOo8dMTTbejUzBRMB0GA1UdDgQWBBQURVg5LcfTPhG/BvUA/a1pboEJAzAfBgNVHSMEGDAWgBQURVg5LcfTPhG/BvUA/a1pboEJAzAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQDicPZAbnqV8bRi+cmjG41t65hiZxL5zuCFYrzSnKPI6wIgVHNzazfZvGB09ZhSU1DEatBXR8oDXSBsT/2z14zMZk0=";

    /**
     * Builds an untrusted-certificate error for the connection's URL, in the form the web view
     * reports it.
     */
    private static SslError untrusted(String certificate) throws Exception {
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)));
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(x509), "https://home.test");
    }

    /**
     * Counts proceed and cancel calls in place of a real handler.
     */
    private static class Answer extends SslErrorHandler {
        int proceeded, cancelled;

        @Override
        public void proceed() {
            proceeded++;
        }

        @Override
        public void cancel() {
            cancelled++;
        }
    }

    @Test
    public void certificateIsTrustedOnFirstUseAndAnotherOneAsksAgain() throws Exception {
        Saved.connection("connection_1", "Home", "https://home.test");
        MainActivity a = start().get();
        WebView view = a.findViewById(R.id.webview);
        WebViewClient client = web(a).getWebViewClient();

        Answer first = new Answer();
        // An unknown certificate brings up a prompt first; the load proceeds only after the
        // positive button is pressed and the looper has run.
        client.onReceivedSslError(view, first, untrusted(HOME_A));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("This is the first time"));
        assertEquals(0, first.proceeded);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, first.proceeded);

        ShadowAlertDialog.reset();
        Answer known = new Answer();
        // Once accepted, the same certificate proceeds without a dialog.
        client.onReceivedSslError(view, known, untrusted(HOME_A));
        assertEquals(1, known.proceeded);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Answer other = new Answer();
        // A different certificate for the same connection brings up a mismatch prompt. Declining
        // cancels the load and blanks the page.
        client.onReceivedSslError(view, other, untrusted(HOME_B));
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("The server's certificate does not match"));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, other.proceeded);
        assertEquals(1, other.cancelled);
        assertEquals("about:blank", web(a).getLastLoadedUrl());
    }

    @Test
    public void finishedPageGetsTheBridgeAndOnlyAFailedFirstLoadIsBlanked() {
        Saved.connection("connection_1", "Home", "http://home.test");
        MainActivity a = start().get();
        WebView view = a.findViewById(R.id.webview);
        // The web view stays invisible until the first page finishes.
        assertEquals(View.INVISIBLE, view.getVisibility());

        // A finished page gets window.parent set to the AndroidApp interface, its history cleared
        // and the view shown.
        web(a).getWebViewClient().onPageFinished(view, "http://home.test?");
        assertEquals("window.parent=AndroidApp;", web(a).getLastEvaluatedJavascript());
        assertTrue(web(a).wasClearHistoryCalled());
        assertEquals(View.VISIBLE, view.getVisibility());

        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "no host";
            }
        };
        // An error blanks the page only when connectionJustLoaded is set and the failure is for
        // the main frame. The other two calls leave the last URL as it was.
        web(a).getWebViewClient().onReceivedError(view, new Request(true), error);
        assertEquals("http://home.test?", web(a).getLastLoadedUrl());

        a.connectionJustLoaded = true;
        web(a).getWebViewClient().onReceivedError(view, new Request(false), error);
        assertEquals("http://home.test?", web(a).getLastLoadedUrl());
        web(a).getWebViewClient().onReceivedError(view, new Request(true), error);
        assertEquals("about:blank", web(a).getLastLoadedUrl());
    }

    /**
     * A minimal request; the only answer that varies is whether it is for the main frame.
     */
    private static class Request implements WebResourceRequest {
        private final boolean mainFrame;

        Request(boolean mainFrame) {
            this.mainFrame = mainFrame;
        }

        public Uri getUrl() {
            return Uri.parse("http://home.test");
        }

        public boolean isForMainFrame() {
            return mainFrame;
        }

        public boolean isRedirect() {
            return false;
        }

        public boolean hasGesture() {
            return false;
        }

        public String getMethod() {
            return "GET";
        }

        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }

    @Test
    public void downloadsOpenInACustomTab() {
        Saved.connection("connection_1", "Home", "http://home.test");
        MainActivity a = start().get();

        // A download opens the file URL in a custom tab, which the session extra marks.
        web(a).getDownloadListener().onDownloadStart("http://home.test/f.pdf", "ua", "", "application/pdf", 10);
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse("http://home.test/f.pdf"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void aboutShowsVersionAndLinksAndBackGoesDrawerPageThenOut() {
        Saved.connection("connection_1", "Home", "http://home.test");
        MainActivity a = start().get();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        NavigationView nav = a.findViewById(R.id.nav_view);

        // The about screen shows the version and one linked website, and back removes the fragment
        // again.
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_about));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AboutFragment);
        TextView version = a.findViewById(R.id.about_raldabex_version);
        assertEquals("Version 1.4.1", version.getText().toString());
        TextView website = a.findViewById(R.id.about_raldabex_website);
        assertTrue(website.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) website.getText()).getSpans(0, website.length(), URLSpan.class).length);
        // Back works in this order: it closes the about fragment, then an open drawer, then steps
        // back through web history, and it finishes the activity only when no history is left.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(android.R.id.content));

        drawer.openDrawer(GravityCompat.START, false);
        web(a).setCanGoBack(true);
        a.onBackPressed();
        // Closing the drawer is animated, so frames are drawn before the test checks that it has
        // closed.
        drawFrames(a);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(0, web(a).getGoBackInvocations());
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        web(a).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
