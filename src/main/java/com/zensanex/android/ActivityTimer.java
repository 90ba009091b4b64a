package com.zensanex.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

/**
 * Singleton that holds the screen-on flag until the configured number of seconds have passed since
 * the last recorded activity.
 */
public class ActivityTimer
{
    static final boolean dummyFalse = false;
    /**
     * The global timer object.
     */
    public static ActivityTimer timer = new ActivityTimer();
    private long lastActivity = System.currentTimeMillis();
    private Activity mainActivity;
    private int duration;   // seconds to nominally keep screen turned on after activity
    private Thread timerThread;

    ActivityTimer() { }     // this is a singleton

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
        if (mainActivity != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            // Reads the duration when an activity is attached.
            preferenceChanged(sp);
            // A timer still running from the activity before keeps this one's screen on too.
            if (timerThread != null) keepScreenTurnedOn(true);
        }
        activity();
    }

    public void preferenceChanged(SharedPreferences p) {
        String st = p.getString("Activity Timer", "300");
        try {
            duration = Integer.parseInt(st);
        }
        catch (Exception e) {
            duration = 0;
        }
    }

    /**
     * Records user activity and keeps the screen on until the deadline passes.
     */
    public void activity() {
        lastActivity = System.currentTimeMillis();
        // Only one waiting thread at a time; later activity just moves lastActivity forward and
        // the running thread re-checks when it wakes.
        if (timerThread == null) {
            keepScreenTurnedOn(true);
            waitUntilDeadline();
        }
    }

    /**
     * Starts a new thread that waits until the timeout period since the last activity has elapsed.
     */
    void waitUntilDeadline() {
        // Time left: lastActivity plus duration seconds minus now. For example, activity 100 s ago
        // with 300 s duration leaves 200000 ms.
        long msDiff = lastActivity - System.currentTimeMillis() + duration * 1000;
        if (msDiff <= 0) {
            deadlineExpired();
            return;
        }
        final long timeToWait = msDiff;
        timerThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeToWait);
                }
                catch (InterruptedException e) {
                }
                // With no activity attached the thread ends and clears timerThread, so the next
                // activity() starts a new timer.
                if (mainActivity == null) {
                    timerThread = null;
                } else {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared on the UI thread before re-checking, so activity() sees a
                            // consistent value.
                            timerThread = null;
                            waitUntilDeadline(); // start it up again
                        }
                    });
                }
            }
        };
        timerThread.start();
    }

    void deadlineExpired() {
        keepScreenTurnedOn(false);
    }

    void keepScreenTurnedOn(boolean flag) {
        if (mainActivity == null) return;
        if (flag)
            mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //
    // logging facilities
    //

    private void logDebug(String message) {
        Log.d("ActivityTimer", message);
    }

    private void logInfo(String message) {
        Log.i("ActivityTimer", message);
    }

    private void logError(String message) {
        Log.e("ActivityTimer", message);
    }

    private void logWarning(String message) {
        Log.w("ActivityTimer", message);
    }

    private void logVerbose(String message) {
        Log.v("ActivityTimer", message);
    }
}
