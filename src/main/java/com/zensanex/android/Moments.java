/*
 * Posts one high-importance notification titled "Moment" with the app's raw sound and a vibration
 * pattern, and briefly wakes the screen if it is off. The slot overload turns a slot into an hour
 * and asks MainActivity for an intent that opens that date and hour, then hands off to the intent
 * overload. That overload registers the channel on Android O and later, builds the notification,
 * attaches the tap action and posts it under a fixed ID.
 */
package com.zensanex.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

@SuppressWarnings("WeakerAccess")
public class Moments {
    private static final String MESSAGES_CHANNEL = "moments";
    private static final int MESSAGE_ID = 2;    // ensures one immediately replaces another
    /**
     * Android reads this as alternating off and on durations in milliseconds: wait 0, vibrate 400,
     * pause 500, vibrate 100.
     */
    private static long[] pattern = {0, 400, 500, 100};

    private static void logDebug(String s) { Log.d("Moments", s); }
    private static void logInfo(String s) { Log.i("Moments", s); }
    private static void logError(String s) { Log.e("Moments", s); }
    private static void logWarning(String s) { Log.w("Moments", s); }
    private static void logVerbose(String s) { Log.v("Moments", s); }

    public static final Uri AlertURI(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.moments);
    }

    /**
     * Runs on every send. From Android O on, sound, vibration and importance come from this
     * channel, and Android keeps the settings of a channel id that already exists, so later edits
     * to sound or vibration here do not reach devices that already created it.
     */
    private static final void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Moments";
            NotificationChannel channel = new NotificationChannel(MESSAGES_CHANNEL, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(false);
            channel.setDescription("Hourly inspiration through the day.");
            Uri sound = AlertURI(context);
            channel.setSound(sound, HourAlerts.AudioAttributesForAlert());
            channel.setVibrationPattern(pattern);
            channel.setLightColor(Color.BLUE);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // Prepare a moments notification for the given slot
    public static void sendNotification(Context context, String messageText, int yyyymmdd, int slot) {
        // Slots 0–2 map to hour 2, slots 3–5 to hour 4 and slots 6–8 to hour 3; any other slot
        // throws ArrayIndexOutOfBoundsException.
        final int hour = new int[] {
            2, 2, 2,
            4, 4, 4,
            3, 3, 3
        } [slot];
        Intent intentOnTap = MainActivity.dateAndHourIntent(context, yyyymmdd, hour);
        sendNotification(context, messageText, intentOnTap);
    }

    public static void sendNotification(Context context, String messageText, Intent intentOnTap) {
        createChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MESSAGES_CHANNEL);

        builder.setSmallIcon(R.drawable.outline_star_black_24)
            .setContentTitle("Moment")
            .setContentText(messageText)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
            .setColor(Color.rgb(207, 189, 155))
            .setAutoCancel(true);

        // Creates a PendingIntent for the Activity
        if (intentOnTap != null) {
            logDebug("Intent is " + intentOnTap);
            // The request code is the time in tenths of a second, reduced below 2,000,000,000 so
            // it fits in an int. For example, 250,000,000,050 ms gives 2,500,000,000, which
            // reduces to 500,000,000. FLAG_CANCEL_CURRENT cancels a pending intent that matches.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                (int) (System.currentTimeMillis() / 100 % 2000000000L),
                intentOnTap, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        // Before Android O there is no channel, so the builder itself sets no sound and no
        // vibration and sets high priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(null)
                    .setVibrate(null)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // areNotificationsEnabled is consulted only on Android N and later; on older versions the
        // notification is always posted.
        boolean enabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled();
        // Issue the notification
        if (enabled) notificationManager.notify(MESSAGE_ID, builder.build());
        logDebug("notificationManager.notify called.");

        // in case the device is sleeping, wake it up
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // When the screen is off, a dim wake lock with ACQUIRE_CAUSES_WAKEUP turns it on, and the
        // 20,000 ms timeout releases the lock without an explicit release.
        if (!powerManager.isInteractive()) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app:momentsLock");
            wakeLock.acquire(20000);
        }
    }
}
