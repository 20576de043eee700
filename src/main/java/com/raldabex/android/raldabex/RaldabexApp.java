/*
 * Keeps the application context and a main-thread Handler in static fields, and watches activity
 * lifecycles to drive a password lock. Pausing any activity schedules exitLocker, which sets the
 * "locked" flag after 300 ms unless another activity is created, started or resumed first. Each
 * resume records the activity and calls checkIfLockedAndPrompt, which covers the content with
 * PasswordFragment when a password is set and the app is locked or its unlock timeout has run out.
 * startTimeoutLock schedules the same check after the timeout. At startup the class also collects
 * the speech recognizer's supported languages into a shared list.
 */
package com.raldabex.android.raldabex;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Global app actions like exit timeout analyse
 */
public class RaldabexApp extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate. getContext, both runnables and startTimeoutLock depend on it, so none of
     * them work before the application is created.
     */
    private static Context context;
    private static Handler handler;
    private static Activity currentActivity;
    public static List<String> supportedSpeechLanguages;


    private static Runnable exitLocker = new Runnable() {
        public void run() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Locking on exit stays enabled unless the user has turned this preference off.
            if (prefs.getBoolean("pref_password_onexit", true)) {
                Log.i("PWD", "Exit lock");
                prefs.edit().putBoolean("locked", true).apply();
            }
        }
    };
    private static Runnable timeoutLocker = new Runnable() {
        public void run() {
            Log.i("PWD", "Timeout lock");
            // Committing a fragment transaction after the activity has saved its state throws
            // IllegalStateException. Catching it means a timeout that fires in the background does
            // not crash the app, and the next resume repeats the check against last_unlock.
            try {
                checkIfLockedAndPrompt();
            } catch (IllegalStateException ignore) {
            }
        }
    };

    public static Context getContext() {
        return context;
    }

    private static void checkIfLockedAndPrompt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pwd = prefs.getString("pref_password", null);
        if (pwd != null && !pwd.isEmpty()) {
            // A missing flag counts as locked, so a password that was set but never unlocked
            // prompts at once.
            boolean isLocked = prefs.getBoolean("locked", true);
            if (!isLocked) {
                int timeoutMinutes = Integer.parseInt(prefs.getString("pref_password_time", "-1"));
                if (timeoutMinutes > 0) {
                    long unlockTime = prefs.getLong("last_unlock", 0);
                    // For example, a 5-minute timeout with last_unlock at T locks from T + 300000
                    // ms onward. The long constant keeps the multiplication from overflowing int.
                    if (System.currentTimeMillis() >= (unlockTime + timeoutMinutes * 60000L)) {
                        isLocked = true;
                    }
                }
            }
            if (isLocked) {
                // The cast requires the resumed activity to be an AppCompatActivity. The fragment
                // replaces everything under android.R.id.content.
                FragmentTransaction ft =
                        ((AppCompatActivity) currentActivity).getSupportFragmentManager().beginTransaction();
                ft.replace(android.R.id.content, new PasswordFragment()).commit();
            }
        }
    }

    static void startTimeoutLock() {
        // Removing any pending locker first keeps a single timer, so each call restarts the
        // countdown.
        handler.removeCallbacks(timeoutLocker);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The "-1" default, like any value of zero or less, leaves no timer scheduled.
        int timeout = Integer.parseInt(prefs.getString("pref_password_time", "-1"));
        if (timeout > 0) {
            handler.postDelayed(timeoutLocker, timeout * 60000L);
        }
    }

    @Override
    public void onCreate() {
        Log.i("RaldabexApp", "onCreate()");
        // To get the Application Context. Called once when the application is starting.
        super.onCreate();
        context = getApplicationContext();
        handler = new Handler(getMainLooper());

        registerActivityLifecycleCallbacks(this);

        getSupportedSpeechLanguages();
    }

    private void getSupportedSpeechLanguages() {
        supportedSpeechLanguages = new ArrayList<>();
        // "default" is always the first entry, so the list is never empty, even when the broadcast
        // fails or returns nothing.
        supportedSpeechLanguages.add("default");
        try {
            // Sends an ordered broadcast asking for the speech recognizer details.
            Intent intent = RecognizerIntent.getVoiceDetailsIntent(context);
            // The result receiver runs later on the main thread, so languages are appended after
            // onCreate returns, and early readers may see only "default".
            sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle results = getResultExtras(true);
                    ArrayList<String> langs = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                    if (langs != null) {
                        supportedSpeechLanguages.addAll(langs);
                    }
                }
            }, null, Activity.RESULT_OK, null, null);
        } catch (Exception ex) {
            // Any failure building or sending the intent is logged, and the list keeps just
            // "default".
            Log.w("RaldabexApp", "Error getting supported languages", ex);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        handler.removeCallbacks(exitLocker);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        handler.removeCallbacks(exitLocker);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        handler.removeCallbacks(exitLocker);
        // currentActivity is set before the check because checkIfLockedAndPrompt commits its
        // fragment to this activity.
        currentActivity = activity;
        checkIfLockedAndPrompt();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Set the exit handler to lock the app. To be avoided by coming back quickly
        // from another activity (e.g. Password activity from Home)
        handler.postDelayed(exitLocker, 300L);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
