/*
 * Shows the web interface of a chosen connection in a WebView, with a navigation drawer that lists
 * the connections and links to settings and an about page. Each resume rebuilds the drawer's
 * connection list. It then opens the connection stored as "last_connection", or else the first
 * one, adding kiosk and scale query parameters to its URL. With no connections it opens the
 * settings screen instead. Pending user commands ride on lastIntent as "uName"/"uParam" extras and
 * become a JavaScript sendCommand call. Speech results go to the page through client.sendToNLP,
 * and JSON replies come back through onSpeechReply, which can prompt again, show a toast, speak
 * and animate the mic icon.
 */
package com.raldabex.android.raldabex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import androidx.browser.customtabs.CustomTabsIntent;
import com.google.android.material.navigation.NavigationView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.raldabex.android.raldabex.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    DrawerLayout drawer;
    WebView webView;
    /**
     * Connection most recently passed to openWebInterface. promptSpeechInput reads its speech
     * locale, so it must not be called before a connection has been opened.
     */
    Connections.Connection currentConnection;

    /**
     * Intent whose "uName"/"uParam" extras hold a pending user command. It is replaced by
     * onNewIntent, filled by the scanner result, and cleared by processPendingUserCmd once the
     * command is sent.
     */
    private Intent lastIntent;
    private TextToSpeech mTts;

    /**
     * Set to true whenever openWebInterface starts loading a different URL and hides the WebView;
     * nothing in this class sets it back.
     */
    boolean connectionJustLoaded;

    /**
     * Request codes that tell the speech and scanner results apart in onActivityResult.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    private final int REQ_CODE_SCANNER = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("Main", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer_layout);
        webView = findViewById(R.id.webview);

        // setupDrawer installs the toolbar as the support action bar, and setupAppBar in onResume
        // shows or hides that bar, so the drawer must be set up first.
        setupDrawer();
        setupWebView(this);

        // The launch intent is kept so that any command extras it carries can be sent once the
        // page is showing.
        lastIntent = getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's command extras become the pending ones. The onResume that follows
        // reopens the connection and may send them.
        lastIntent = intent;
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        Log.i("Main", "onResume()");
        // Reapplied on every resume so that app bar and fullscreen choices made in settings take
        // effect on return.
        setupAppBar();

        // Rebuilt on each resume because connections may have been added, edited or removed in
        // settings meanwhile.
        Connections.Connection connection = addConnectionsToDrawerAndGetSelected();
        if(connection != null) {
            openWebInterface(connection);
        } else {
            openNewConnectionSettingsView();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("Main", "onPause()");
        // Pauses the page and its JavaScript timers while the activity is hidden; openWebInterface
        // resumes both.
        if(webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i("Main", "onDestroy()");
        // Releases the speech engine that say creates lazily; nulling it lets a later say create a
        // new one.
        if(mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation changes the result of the automatic app bar and fullscreen choice, so both are
        // recomputed here.
        setupAppBar();
    }

    private void setupAppBar() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // "no" always hides the bar and "yes" always shows it. Any other value, including a
            // missing one, shows it in portrait and hides it in landscape.
            String appBar = prefs.getString("pref_appbar", null);
            if("no".equals(appBar)) {
                actionBar.hide();
            } else if("yes".equals(appBar)) {
                actionBar.show();
            } else {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
        // Defaults to "yes". "no" forces fullscreen, and any other value goes fullscreen only in
        // landscape. The flag is cleared first so that switching back to "yes", or rotating to
        // portrait, removes a fullscreen set earlier.
        String sysBar = prefs.getString("pref_sysbar", "yes");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if("no".equals(sysBar)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if(!"yes".equals(sysBar)) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    private void setupWebView(final Context context) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Removing first leaves only the newly created JSInterface bound under the client object
        // name.
        webView.removeJavascriptInterface(JSInterface.CLIENT_OBJ_NAME);
        webView.addJavascriptInterface(new JSInterface(this), JSInterface.CLIENT_OBJ_NAME);
        webView.setWebViewClient(new ControlWebViewClient(this));

        // Appends the marker only once. For example, "Mozilla/5.0 X" becomes "Mozilla/5.0 X
        // RaldabexApp", and a null agent is replaced by the marker alone.
        String ua = webView.getSettings().getUserAgentString();
        if(ua == null) {
            ua = "RaldabexApp";
        } else if(!ua.contains("RaldabexApp")) {
            ua += " RaldabexApp";
        }
        webView.getSettings().setUserAgentString(ua);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Downloads are not handled inside the WebView; their URL is handed to a Custom Tab
        // instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(context, Uri.parse(url));
            }
        });
    }

    private void setupDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toggle links the toolbar's navigation icon to the drawer; syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    private void openNewConnectionSettingsView() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("connection", "new");
        startActivity(intent);
    }

    /**
     * Fills the drawer with connections and returns the one to open. With none it returns null,
     * and with one it returns that one; in both cases the submenu stays hidden. With two or more,
     * it checks and returns the connection whose id equals "last_connection", falling back to the
     * first. For example, with three connections where the stored id matches the second, the
     * second item is checked and returned.
     */
    private Connections.Connection addConnectionsToDrawerAndGetSelected() {
        NavigationView nav = findViewById(R.id.nav_view);
        MenuItem mnConnections = nav.getMenu().findItem(R.id.nav_connections);
        List<Connections.Connection> connections = Connections.getConnections(true);

        Connections.Connection selected = null;

        int len = connections.size();
        if(len < 2) {
            mnConnections.setVisible(false);
            if(len == 1) {
                selected = connections.get(0);
            }
        } else {
            mnConnections.setVisible(true);
            Menu menu = mnConnections.getSubMenu();
            // Removes the items added on the previous resume so the list does not grow duplicates.
            menu.removeGroup(R.id.nav_connections_goup);
            String lastId = PreferenceManager
                    .getDefaultSharedPreferences(this).getString("last_connection", null);
            MenuItem active = null;

            for(Connections.Connection c : connections) {
                // A generated id gives each item a distinct id, which setCheckedItem needs to pick
                // out one of them.
                MenuItem item = menu.add(R.id.nav_connections_goup, View.generateViewId(), 0, c.name);
                item.setOnMenuItemClickListener(new ConnectionItemClickListener(c));
                item.setIcon(R.drawable.ic_keyboard_arrow_right_black_24dp);
                if(c.id.equals(lastId)) {
                    active = item;
                    selected = c;
                }
            }
            // Exclusive checkable mode lets only one connection appear checked at a time.
            menu.setGroupCheckable(R.id.nav_connections_goup, true, true);

            // No stored id matched, for example after the last-used connection was deleted, so the
            // first connection and the first submenu item are used.
            if(selected == null) {
                selected = connections.get(0);
                active = menu.getItem(0);
            }

            if(active != null) {
                nav.setCheckedItem(active.getItemId());
            }
        }

        return selected;
    }

    /**
     * Binds one connection to its drawer item so that tapping the item opens that connection.
     */
    class ConnectionItemClickListener implements MenuItem.OnMenuItemClickListener {
        private final Connections.Connection connection;

        ConnectionItemClickListener(Connections.Connection connection) {
            this.connection = connection;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            openWebInterface(connection);
            // Returning false does not consume the click, so the menu's normal selection handling
            // still runs after the connection is opened.
            return false;
        }
    }


    @Override
    public void onBackPressed() {
        Log.i("Main", "onBackPressed() " + webView.canGoBack());
        // Back first closes an open drawer, then steps back in the page history, and only then
        // falls through to the default handling.
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if(id == R.id.nav_about) {
            // The about screen replaces the content view and is added to the back stack, so Back
            // returns to the web view.
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, new AboutFragment()).commit();
        }

        // The drawer closes for every item, and returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Applies the connection's rotation lock and scanner icon choice, builds its URL, and then
     * either sends the pending command to the page already shown or loads the new URL. Finally it
     * stores the connection id so the next resume picks it again.
     */
    private void openWebInterface(Connections.Connection connection) {
        Log.i("Main", "openWebInterface() " + connection);
        currentConnection = connection;
        if(connection.lockRotation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        View scannerIcon = findViewById(R.id.scanner_icon);
        if(connection.showScanner) {
            scannerIcon.setVisibility(View.VISIBLE);
        } else {
            scannerIcon.setVisibility(View.GONE);
        }

        String url = connection.url;
        if(!url.contains("?")) {
            url += "?";
        }
        if(connection.kiosk) {
            url += "&kiosk=true";
        }
        if(!"1".equals(connection.scale)) {
            url += "&scale=" + connection.scale;
        }

        // Undoes the pause done in onPause, because this runs from onResume and from drawer taps.
        webView.onResume();
        webView.resumeTimers();
        webView.clearSslPreferences();
        // When the page is already at this URL, the pending command can go out at once. Otherwise
        // the page is hidden while the new URL loads.
        if(url.equals(webView.getUrl())) {
            processPendingUserCmd();
        } else {
            connectionJustLoaded = true;
            webView.setVisibility(View.INVISIBLE);
            webView.loadUrl(url);
        }

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        editor.putString("last_connection", connection.id);
        editor.apply();
    }

    /**
     * Sends the pending command only when a "uName" is present. Both extras are cleared before
     * sending, so a second call does not send the same command again.
     */
    void processPendingUserCmd() {
        String name = lastIntent.getStringExtra("uName");
        String param = lastIntent.getStringExtra("uParam");
        if(name == null) return;

        lastIntent.putExtra("uName", (String)null);
        lastIntent.putExtra("uParam", (String)null);
        sendUserCmd(name, param);
    }

    private void sendUserCmd(String name, String param) {
        Log.i("Main", "Sending user cmd: " + name + " = " + param);
        // The parameter comes before the name. For example, name "light" with param "on" becomes
        // client.sendCommand('/x/virtualremote', "on", "light");
        String js = "client.sendCommand('/x/virtualremote', " + toJsString(param) + ", " + toJsString(name) + ");";
        webView.evaluateJavascript(js, null);
    }

    // Escapes a value as a JavaScript string literal; null becomes the text "null"
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * If starting the external scan intent throws, an install prompt fragment replaces the content
     * and is put on the back stack.
     */
    public void launchScanner(View v) {
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            startActivityForResult(intent, REQ_CODE_SCANNER);
        } catch (Exception ex) {
            InstallBarcodeScannerFragment f = new InstallBarcodeScannerFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, f).commit();
        }
    }

    /**
     * Tries the store app link first and falls back to the web store page. It then takes a back
     * step, as the Back key would.
     */
    public void installScanner(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.zxing.client.android"));
            startActivity(intent);
        }
        onBackPressed();
    }

    public void promptSpeechInput(View v) {
        promptSpeechInput((String) null);
    }

    /**
     * Needs currentConnection to be set. A speech locale of "default" is replaced by the device
     * locale's language tag; any other value is passed as given.
     */
    public void promptSpeechInput(String s) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "default".equals(currentConnection.speechLocale) ? Locale.getDefault().toLanguageTag() : currentConnection.speechLocale);
        // A prompt is given, for example, when onSpeechReply asks a follow-up question.
        if(s != null) {
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, s);
        }
        try {
            startActivityForResult(i, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast t = Toast.makeText(getApplicationContext(),
                    "Speech not supported", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The first entry is the recognizer's top match, and only that entry is sent
                    // to the page.
                    String res = result.get(0);
                    Log.i("Speech", "Sending: " + res);
                    String js = "client.sendToNLP(" + toJsString(res) + ")";
                    webView.evaluateJavascript(js, null);
                } else {
                    // A cancelled or failed recognition shows the warning animation on the mic
                    // icon.
                    onSpeechError();
                }
                break;
            }
            case REQ_CODE_SCANNER: {
                String res = null;
                // res stays null when the scan was cancelled or returned no content, which leads
                // to the "No data" toast.
                if(resultCode == RESULT_OK && data != null) {
                    res = data.getStringExtra("SCAN_RESULT");
                }

                if(res != null) {
                    String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                    Log.i("Scanner", "Format: " + format + " Content: " + res);
                    // Content that starts with either link prefix is opened in UriIntentActivity.
                    // Other content is queued as a command. For example, format QR_CODE with
                    // content "abc" queues uName "code:QR_CODE" and uParam "abc", which the
                    // following onResume sends if the page is already at the connection's URL.
                    if(res.startsWith("https://link.domotics.example") || res.startsWith("http://link.domotics.example")) {
                        Intent i = new Intent(this, UriIntentActivity.class);
                        i.setAction(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(res));
                        startActivity(i);
                    } else {
                        String cmdName = "code:" + format;
                        lastIntent.putExtra("uName", cmdName);
                        lastIntent.putExtra("uParam", res);
                    }
                } else {
                    Toast t = Toast.makeText(this, "No data", Toast.LENGTH_LONG);
                    t.show();
                }
                break;
            }
        }
    }

    /**
     * Handles a JSON reply with optional message, locale, question and error fields. A non-empty
     * message is spoken. If it is a question it also starts a new recognition with the message as
     * prompt; otherwise it is shown as a toast. The error flag picks the warning or check
     * animation, and unparsable JSON counts as an error. Example: {"message":"Which
     * room?","question":true} prompts "Which room?", speaks it and shows the check icon.
     */
    public void onSpeechReply(String response) {
        try {
            JSONObject respObj = new JSONObject(response);
            String message = respObj.optString("message", null);
            String speechLocale = respObj.optString("locale", null);
            boolean question = respObj.optBoolean("question", false);
            boolean error = respObj.optBoolean("error", false);

            if(message != null && !message.isEmpty()) {
                if(question) {
                    promptSpeechInput(message);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.show();
                }
                say(message, speechLocale);
            }

            if (error) {
                onSpeechError();
            } else {
                animateSpeechIcon(R.drawable.avd_mic_to_check_24dp);
            }
        } catch (JSONException ex) {
            onSpeechError();
        }
    }

    /**
     * Creates the engine on first use and repeats the same call from onInit once it is ready. On
     * failed initialization mTts is reset to null so a later call tries again. A null locale means
     * the device default, and QUEUE_FLUSH cuts off any speech still playing.
     */
    private void say(final String message, final String l) {
        if (mTts == null) {
            mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        say(message, l);
                    } else {
                        mTts = null;
                        Log.e("Main", "Error initializing TTS");
                    }
                }
            });
        } else {
            mTts.setLanguage(l != null ? Locale.forLanguageTag(l) : Locale.getDefault());
            mTts.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    private void onSpeechError() {
        Log.w("Speech", "Error");
        animateSpeechIcon(R.drawable.avd_mic_to_warn_24dp);
    }

    /**
     * Swaps in the given drawable and starts it if it is an animated vector; other drawables are
     * shown without animation.
     */
    private void animateSpeechIcon(int resid) {
        ImageView img = findViewById(R.id.speech_icon);
        img.setImageResource(resid);
        Drawable d = img.getDrawable();
        if (d instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable avd = (AnimatedVectorDrawable) d;
            avd.start();
        }
    }
}
