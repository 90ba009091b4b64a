/*
 * Shows a settings switch for each prayer hour that opens a time picker, and stores each alert as
 * one int in the default SharedPreferences: hhmm when on, and hhmm plus 10000 when off. For
 * example, Lauds at 7:30 is stored as 730 when on and 10730 when off. The static table
 * hourTimerData drives both the preference rows and the static queries used by the alarm code.
 * Each instance keeps hour, minute and active in fields. setTime and setActive only update the
 * title and switch, and saveToPreferences is the only step that writes back.
 */
package com.zensanex.android;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.TimePicker;

// A sliding switch which, when clicked, brings up a time picker
// for the specific hour.
class HourTimePreference extends SwitchPreference {

    private static void logDebug(String message) { Log.d("HourTimePreference", message); }
    private static void logInfo(String message) { Log.i("HourTimePreference", message); }
    private static void logError(String message) { Log.e("HourTimePreference", message); }
    private static void logWarning(String message) { Log.w("HourTimePreference", message); }
    private static void logVerbose(String message) { Log.v("HourTimePreference", message); }

    /**
     * Returns true only for keys longer than ten characters that begin with "HourAlert-", which
     * covers every KEY_ALERT_ constant.
     */
    public final static boolean ownsPreferenceKey(String key) {
        return key.length() > 10 && key.substring(0, 10).equals("HourAlert-");
    }

    public static final String KEY_ALERT_READINGS     = "HourAlert-Readings";
    public static final String KEY_ALERT_LAUDS        = "HourAlert-Lauds";
    public static final String KEY_ALERT_TERCE        = "HourAlert-Terce";
    public static final String KEY_ALERT_SEXT         = "HourAlert-Sext";
    public static final String KEY_ALERT_NONE         = "HourAlert-None";
    public static final String KEY_ALERT_VESPERS      = "HourAlert-Vespers";
    public static final String KEY_ALERT_COMPLINE     = "HourAlert-Compline";
    public static final String KEY_ALERT_MASS         = "HourAlert-Mass";
    public static final String KEY_ALERT_ANGELUS1     = "HourAlert-Angelus1";
    public static final String KEY_ALERT_ANGELUS2     = "HourAlert-Angelus2";
    public static final String KEY_ALERT_ANGELUS3     = "HourAlert-Angelus3";
    public static final String KEY_ALERT_ROSARY       = "HourAlert-Rosary";

    /**
     * Holds one row per alert. hour is the index that HourAlertReceiver puts in the intent extra
     * and switches on to pick the message.
     */
    public static class HourTimerData {
        final String key;         // Preference key
        final int hour;           // Hour index
        /**
         * For example, 1030 means 10:30.
         */
        final int defaultTime;    // Default time as hhmm
        final String hourName;
        final String hourDescription;

        HourTimerData(String k, int h, int t, String name, String description) {
            key = k; hour = h; defaultTime = t; hourName = name; hourDescription = description;
        }
    }

    /**
     * Three Angelus rows use hours 12, 13 and 14, each with its own key and time. The Rosary's
     * default of 0 means midnight. Table order sets the order in which alarms are scheduled and
     * decides which row timerDataForHour finds first.
     */
    static HourTimerData[] hourTimerData = {
          new HourTimerData(KEY_ALERT_READINGS, 2, 600, "Office of Readings", "The Office of Readings can be recited at any time of the day. Some people like to recite it at dawn or in the very early morning.")
        , new HourTimerData(KEY_ALERT_LAUDS, 4, 730, "Lauds", "Lauds (Morning Prayer) is meant to be recited in the morning, just before the day's work begins.")
        , new HourTimerData(KEY_ALERT_TERCE, 7, 1030, "Terce", "Terce is meant to be recited in the middle of the morning.")
        , new HourTimerData(KEY_ALERT_SEXT, 8, 1230, "Sext", "Sext is meant to be recited at midday.")
        , new HourTimerData(KEY_ALERT_NONE, 9, 1600, "None", "None is meant to be recited in the middle of the afternoon.")
        , new HourTimerData(KEY_ALERT_VESPERS, 3, 1900, "Vespers", "Vespers (Evening Prayer) is meant to be recited as the evening begins, when the day's work has finished.")
        , new HourTimerData(KEY_ALERT_COMPLINE, 5, 2200, "Compline", "Compline (Night Prayer) is meant to be recited last thing at night.")
        , new HourTimerData(KEY_ALERT_MASS, 6, 930, "Readings at Mass", "")
        , new HourTimerData(KEY_ALERT_ANGELUS1, 12, 600, "Morning Angelus", "")
        , new HourTimerData(KEY_ALERT_ANGELUS2, 13, 1200, "Noon Angelus", "")
        , new HourTimerData(KEY_ALERT_ANGELUS3, 14, 1800, "Evening Angelus", "")
        , new HourTimerData(KEY_ALERT_ROSARY, 16, 0, "Rosary", "")
    };

    final Context ctx;
    final HourTimerData data;

    /**
     * These are unsaved working values and reach preferences only through saveToPreferences.
     */
    int hour;
    int minute;
    boolean active;
    final SharedPreferences prefs;
    /**
     * Returns the table itself, not a copy.
     */
    static HourTimerData[] hourTimerEntries() {
        return hourTimerData;
    }

    HourTimePreference(Context context, HourTimerData data) {
        super(context);
        // Store the reference for later use.
        ctx = context;

        this.data = data;
        // prefs must be set before loadFromPreferences, which reads from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Set the switch and time from the stored preference.
        loadFromPreferences();
        // The switch's default follows the loaded state, so a new row shows the stored on or off
        // value.
        setDefaultValue(active);

        // Handle when clicked.
        final HourTimePreference pref = this;
        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                HourTimePreference p = (HourTimePreference) preference;
                // SwitchPreference has already flipped its checked state when this listener runs,
                // so isChecked gives the new state. The dialog's buttons below then confirm or
                // reverse it.
                pref.setActive(p.isChecked());

                // The picker opens at the current hour and minute, in 24-hour form when
                // Utilities.is24Hour says so.
                TimePickerDialog tpd = new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Choosing a time always turns the alert on and saves it, whatever the
                        // switch showed.
                        pref.setTime(hourOfDay, minute);
                        pref.setActive(true);
                        pref.saveToPreferences();
                    }
                }, p.hour, p.minute, Utilities.is24Hour());
                tpd.setTitle(p.data.hourName);
                tpd.setMessage(p.data.hourDescription);
                // Turning off saves the current time plus 10000, so the old time is offered again
                // next time.
                tpd.setButton(DialogInterface.BUTTON_NEGATIVE, "Turn Off", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turn the alert off.
                        pref.setActive(false);
                        pref.saveToPreferences();
                    }
                });
                // Neither (Close) nor a cancel writes to preferences.
                tpd.setButton(DialogInterface.BUTTON_NEUTRAL, "(Close)", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Undo the switch's toggle.
                        pref.setActive(!pref.active);
                    }
                });
                tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside saves nothing, so the toggle is undone as (Close) does.
                        pref.setActive(!pref.active);
                    }
                });
                tpd.show();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    // Set the time.
    void setTime(int h, int m) {
        // Set the current values.
        hour = h;
        // The title is refreshed, but nothing is saved here.
        minute = m;

        // Update the title.
        setTitle();
    }

    // Set both value and checkbox
    void setActive(boolean isOn) {
        active = isOn;
        setTitle();
        // The title is set before the switch, using the new active value.
        setChecked(active);
    }

    private void setTitle() {
        // Show the time in the title when active.
        if (active) {
            // The 12-hour form maps 0 to 12am, 12 to 12pm and 13 to 1pm, since ((13+11)%12)+1 is
            // 1.
            String time = Utilities.is24Hour() ? (String.format("%02d", hour) + ":" + String.format("%02d", minute))
              : String.format("%d", ((hour + 11) % 12) + 1) + ":" + String.format("%02d", minute) + (hour >= 12 ? "pm" : "am");
            setTitle(data.hourName + " (" + time + ")");
        } else {
            setTitle(data.hourName);
        }
    }

    // Set the widget from the stored preference; values of 10000 and above mean switched off.
    void loadFromPreferences() {
        // A missing key reads as the default time plus 10000, so a new alert starts off but the
        // picker offers its default time.
        int storedTime = prefs.getInt(data.key, data.defaultTime + 10000);
        setActive(storedTime < 10000);
        // Taking /100 and then %100 drops the off flag. For example, 10730 gives hour 7 and minute
        // 30.
        setTime((storedTime / 100 ) % 100, (storedTime % 100));
    }

    void saveToPreferences() {
        // For example, 19:05 is stored as 1905 when on and 11905 when off.
        int storedTime = hour * 100 + minute;
        if (!active) storedTime += 10000;
        // Store it away.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(data.key, storedTime);
        // apply writes in the background and does not report failure.
        editor.apply();
    }

    /**
     * Returns the first row whose hour matches, or null when none does.
     */
    static HourTimerData timerDataForHour(int hour) {
        for (HourTimerData hourData : hourTimerData) {
            if (hourData.hour == hour) {
                return hourData;
            }
        }
        return null;
    }

    /**
     * A missing key defaults to 10000, which counts as off.
     */
    static boolean alertIsActive(Context ctx, int whichHour) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        for (HourTimerData hourData : hourTimerData) {
            // Retrieve key from the stored hours.
            if (hourData.hour == whichHour && prefs.getInt(hourData.key, 10000) < 10000) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one stored value is below 10000, and false when there is none.
     */
    static boolean anyAlertsAreActive(Context context) {
        // Test whether any hour is switched on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (HourTimerData hourData : hourTimerData) {
            // Retrieve key from the stored hours.
            int storedTime = prefs.getInt(hourData.key, 10000);
            if (storedTime < 10000) {
                return true;
            }
        }
        return false;
    }
}
