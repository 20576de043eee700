/*
 * Receives string messages that the page's JavaScript sends through the object exposed under
 * CLIENT_OBJ_NAME, and acts on them for the activity's current connection. Each message is split
 * at its first colon into a command and a parameter string. Commands store session data, PINs and
 * beacons on the connection, start speech input or the scanner, copy text, or open a share
 * chooser. The pin and puk commands answer by running JavaScript on the WebView, which lets a
 * stored PIN be handed back to the page's login code.
 */
package com.raldabex.android.raldabex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Defines and implement the interface that this activity expose to the javascript functions
 * included in the served (user) HTML page.
 */
class JSInterface {
    /**
     * The page reaches this object under this name, and ControlWebViewClient assigns it to
     * window.parent after every page load.
     */
    static final String CLIENT_OBJ_NAME = "AndroidApp";
    private final MainActivity activity;

    public JSInterface(MainActivity activity) {
        this.activity = activity;
    }

    // This function is accessed from the JavaScript web client as: AndroidApp.postMessage()
    @JavascriptInterface
    public void postMessage(String message, String target) {
        Log.i("JS", "postMessage() " + this);
        if (message == null) {
            return;
        }
        // A colon splits the message only when at least one character comes before it. For
        // example, "login:1234,5678,k" gives the command "login" and the parameters "1234,5678,k".
        // With a leading colon or no colon, the whole string becomes the command and the
        // parameters stay null.
        int idx = message.indexOf(':');
        String msg = null, postPrm = null;
        if (idx > 0) {
            msg = message.substring(0, idx);
            postPrm = message.substring(idx + 1);
        } else {
            msg = message;
        }
        Connections.Connection currentConnection = activity.currentConnection;
        final WebView webView = activity.webView;
        if ("start".equals(msg)) {
            // For "start", the first field is ignored. The second becomes the cookie key and the
            // third the client id, and each is cleared to null when absent.
            String[] prms = postPrm.split(",");
            currentConnection.setCookieKey(prms.length > 1 ? prms[1] : null);
            currentConnection.setClientId(prms.length > 2 ? prms[2] : null);
        } else if ("login".equals(msg)) {
            String[] prms = postPrm.split(",");
            // PIN and PUK are stored only when the connection allows saving them, while the cookie
            // key below is updated either way.
            if (currentConnection.savePin) {
                // wipes out the possible previous already registered connection PIN
                currentConnection.setPin(prms[0]);
                // An empty second field, as in "1234,,k", keeps any previously stored PUK.
                if (prms.length > 1 && !prms[1].isEmpty()) {
                    // save puk if provided and not empty
                    currentConnection.setPuk(prms[1]);
                }
            }
            currentConnection.setCookieKey(prms.length > 2 ? prms[2] : null);
        } else if ("speechreply".equals(msg)) {
            activity.onSpeechReply(postPrm);
        } else if ("beacons".equals(msg)) {
            currentConnection.setBeacons(postPrm);
        } else if ("speech".equals(msg)) {
            activity.promptSpeechInput((String) null);
        } else if ("codescan".equals(msg)) {
            activity.launchScanner(null);
        } else if ("copy".equals(msg)) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("RALDABEX user content", postPrm);
                //noinspection ConstantConditions
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "Text Copied", Toast.LENGTH_SHORT).show();
            }
        } else if ("share".equals(msg)) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, postPrm);
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent, null);
            activity.startActivity(shareIntent);
        } else if (currentConnection.savePin) {
            if ("pin".equals(msg)) {
                Log.i("JS", "postMessage() pin");
                // JavascriptInterface methods run on a background thread, while WebView calls
                // belong on its UI thread, so the reply is posted to the WebView. The pin is read
                // from the connection when the Runnable runs.
                if (currentConnection.pin != null) webView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("JS", "postMessage() pin");
                        webView.evaluateJavascript("login.pin('" +
                                currentConnection.pin + "');", null);
                    }
                });
            } else if ("puk".equals(msg)) {
                Log.i("JS", "postMessage() puk");
                // A PUK reply needs both stored values and passes them to the page in the order
                // pin, then puk.
                if (currentConnection.pin != null && currentConnection.puk != null) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript("login.puk('" +
                                    currentConnection.pin + "','" +
                                    currentConnection.puk + "');", null);
                        }
                    });
                }
            } else if ("loginerror".equals(msg)) {
                Log.i("JS", "postMessage() loginerror");
                // Invalid PIN should be removed from settings
                currentConnection.setPin(null);
                currentConnection.setPuk(null);
            }
        }
    }
}
