package com.zensanex.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HourAlertReceiver extends BroadcastReceiver {
    private static void logDebug(String message) { Log.d("HourAlertReceiver", message); }
    private static void logInfo(String message) { Log.i("HourAlertReceiver", message); }
    private static void logError(String message) { Log.e("HourAlertReceiver", message); }
    private static void logWarning(String message) { Log.w("HourAlertReceiver", message); }
    private static void logVerbose(String message) { Log.v("HourAlertReceiver", message); }

    /**
     * Shared with the switch below so that the hour index for None is written in one place.
     */
    private static final int noneHour = 9;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any exception from reading preferences, notifying or rescheduling is swallowed, so one
        // bad alert never takes down the receiver.
        try {
            inner_onReceive(ctx, intent);
        } catch (Exception e) {
            // Don't crash, just fail silently if the requested hour cannot be given.
        }
    }

    /**
     * Return the name of the prayer to be given in the notification.
     * @param which The hour index.
     */
    private static String HourNameInAlert(int which) {
        // Indexes 12, 13 and 14 are the three Angelus slots and share one name; an unknown index
        // gives null and no notification is sent.
        switch (which) {
            case 6: return "Readings at Mass";
            case 2: return "Office of Readings";
            case 4: return "Morning Prayer (Lauds)";
            case 7: return "Terce (Mid-Morning Prayer)";
            case 8: return "Sext (Midday Prayer)";
            case noneHour: return "None (Afternoon Prayer)";
            case 3: return "Evening Prayer (Vespers)";
            case 5: return "Night Prayer (Compline)";
            case 12: case 13: case 14: return "The Angelus";
            case 16: return "The Rosary";
        }
        return null;
    }

    public void inner_onReceive(Context ctx, Intent intent) {
        // Extract the hour this alert was for (which the caller put into the intent).
        int requestedHour = intent.getIntExtra("com.zensanex.dateandhour.hour", -1);
        logDebug("requestedHour = " + requestedHour);
        if (requestedHour < 0) return; // not valid
        // An alarm that is still pending for an hour since switched off is ignored here.
        if(!HourTimePreference.alertIsActive(ctx, requestedHour)) return;
        String message = HourNameInAlert(requestedHour);
        // Check validity and write the name to logcat.
        if (message == null) return;
        if(message != null) logDebug("Message = " + message);

        // Send the message
        HourAlerts.sendHourNotification(ctx, message, Utilities.today(),
          (Univ.hourIsAngelus(requestedHour)) ? 12 : requestedHour);

        // Reset all the alarms.
        setAlarms(ctx, true);
    }


    public static int YYYYMMDD() {
        GregorianCalendar cal = new GregorianCalendar();
        // Month is zero-based in Calendar, hence the +1; 5 March 2024 gives 20240305.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    public static void setAlarms(Context ctx, boolean skipInactive) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // Make sure that we don't set alarms in the past.
        long now = System.currentTimeMillis();

        // Get the current settings from the preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // The base is today at the current hour with minutes and seconds cleared; each slot then
        // sets its own hour and minute.
        GregorianCalendar nextOccurrence = new GregorianCalendar(Locale.UK);
        nextOccurrence.set(Calendar.MILLISECOND, 0);
        nextOccurrence.set(Calendar.SECOND, 0);
        nextOccurrence.set(Calendar.MINUTE, 0);

        // Set at most 18 alarms.
        int alarmsSet = 0;
        // Iterate over the next three days.
        for (int iDay = 0; iDay <= 2 && alarmsSet < 6*3; iDay++) {
            // Iterate over the hours.
            for (HourTimePreference.HourTimerData hourData : HourTimePreference.hourTimerEntries()) {
                if (alarmsSet >= 6*3) break;
                // The stored value is hhmm, with 10000 added when switched off; a missing key
                // reads as off.
                int storedTime = prefs.getInt(hourData.key, 10000);
                // When skipInactive is false, switched-off slots still reach the cancel branch
                // below.
                if (storedTime >= 10000 && skipInactive) continue; // A switched off hour is skipped.
                // Convert to gregorian.
                nextOccurrence.set(Calendar.HOUR_OF_DAY, (storedTime / 100 ) % 100);
                nextOccurrence.set(Calendar.MINUTE, (storedTime % 100));
                // Only future times.
                long when = nextOccurrence.getTimeInMillis();
                // Times already past today are skipped, while later days still get them.
                if (when >= now) {
                    // Switched on: set the alarm; switched off: cancel it.
                    int requestCode = hourData.hour + iDay * 100;
                    int dateCookie = (nextOccurrence.get(Calendar.YEAR) * 100
                            + nextOccurrence.get(Calendar.MONTH)) * 100
                            + nextOccurrence.get(Calendar.DAY_OF_MONTH);
                    Intent intent = new Intent(ctx, HourAlertReceiver.class);
                    // Only the hour index travels in the intent; the date comes from the day the
                    // alarm fires.
                    intent.putExtra("com.zensanex.dateandhour.hour", hourData.hour);
                    PendingIntent sender = PendingIntent.getBroadcast(ctx, requestCode, intent, UnivApplication.PendingIntent_FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                    if (storedTime < 10000) {
                        // set this item
                        alarmManager.cancel(sender);
                        Utilities.SetAlarmAsExactAsPossible(alarmManager, when, sender);
                        alarmsSet += 1;
                    } else {
                        alarmManager.cancel(sender);
                    }
                }

            }
            // Stops after the third day without moving the calendar on again.
            if (iDay == 2) break;
            // Increment day before looping back.
            nextOccurrence.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    static boolean anyAlertsAreActive(Context context) {
        return HourTimePreference.anyAlertsAreActive(context);
    }
};
