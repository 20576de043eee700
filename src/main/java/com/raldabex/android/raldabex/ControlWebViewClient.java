package com.raldabex.android.raldabex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileNotFoundException;

/**
 * Handles main-page load errors, certificate checks against the copy saved per connection, and the
 * one-time work after a connection's first page loads.
 */
public class ControlWebViewClient extends WebViewClient {
    private final MainActivity activity;

    public ControlWebViewClient(MainActivity activity) {
        // The MainActivity that hosts this WebView to be able to update configuration and dialogs.
        this.activity = activity;
    }

    // Blank out any user content to give feedback to the user.
    private void loadErrorPage(WebView view) {
        view.loadUrl("about:blank");
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.i("Web", "onReceivedError: " + request.getUrl() + " - " + view.getUrl());
        super.onReceivedError(view, request, error);
        // Only a main-frame failure during a connection's first load blanks the page. Subresource
        // errors and later navigation errors leave the page as it is.
        if (activity.connectionJustLoaded && request.isForMainFrame()) {
            // Failed to load main page error
            loadErrorPage(view);
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        Log.i("Web", "onReceivedSslError: " + error);
        final SslCertificate certificate = error.getCertificate();
        String message = null;
        try {
            // The certificate is accepted silently only if it matches the one saved under the
            // current connection id. A mismatch, or no saved file, asks the user.
            if (SslUtils.checkCertificate(activity.currentConnection.id, certificate)) {
                message = null;
            } else {
                message = "The server's certificate does not match the saved one.\n";
            }
        } catch (FileNotFoundException e) {
            // No certificate has been previously saved
            message = "This is the first time you are connecting to this server.\n";
        }
        if (message == null) {
            Log.d("Web", "onReceivedSslError: SSL certificate OK");
            handler.proceed();
        } else {
            Log.d("Web", "onReceivedSslError: SSL certificate needs confirmation");
            message += "Proceed only if you know the server. If you proceed the certificate will be saved.";
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("New Certificate Found");
            builder.setMessage(message);
            // The dialog cannot be cancelled, so the user must pick a button and the handler
            // always gets either proceed or cancel.
            builder.setCancelable(false);
            builder.setPositiveButton("proceed", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("Web", "onReceivedSslError: certificate accepted");
                    // The certificate is saved before proceeding, so later loads of this
                    // connection pass the check without prompting.
                    SslUtils.saveCertificate(activity.currentConnection.id, certificate);
                    handler.proceed();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("Web", "onReceivedSslError: certificate rejected");
                    handler.cancel();
                    loadErrorPage(view);
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        Log.i("Web", "onPageFinished: url: " + url + " title: " + view.getTitle());

        // Save the native callback object as a javascript variable in the served page
        // to be able to send messages to this app. This is injected on every
        // page load and functions like postMessage() are then called using the callback name this way:
        // -->     AndroidApp.postMessage();
        view.evaluateJavascript("window.parent=" + JSInterface.CLIENT_OBJ_NAME + ";", null);

        if (activity.connectionJustLoaded) {
            // The flag is cleared here so that clearing history, showing the view and running
            // pending commands happen once per connection load.
            activity.connectionJustLoaded = false;
            // Remove successfully loaded connection page to prevent un-authorized access to server
            // with the back button.
            view.clearHistory();
            view.setVisibility(View.VISIBLE);
            // Pending user commands run only after the first page has finished loading.
            activity.processPendingUserCmd();
        }
        super.onPageFinished(view, url);
    }
}
