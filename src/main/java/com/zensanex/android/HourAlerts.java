/*
 * Builds and posts the reminder notifications for prayer hours and the Angelus.
 * sendHourNotification folds any Angelus hour to 12, gets an activity intent from
 * MainActivity.dateAndHourIntent and hands it to sendNotification. sendNotification makes sure a
 * channel exists, builds the notification, posts it under one fixed ID and wakes the screen if it
 * is off. The Angelus uses the church_bells resource and every other hour uses bowl. From Android
 * O the sound, vibration and importance live on the channel; below O they are set on each
 * notification.
 */
package com.zensanex.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class HourAlerts {
    private static void logDebug(String message) { Log.d("HourAlerts", message); }
    private static void logInfo(String message) { Log.i("HourAlerts", message); }
    private static void logError(String message) { Log.e("HourAlerts", message); }
    private static void logWarning(String message) { Log.w("HourAlerts", message); }
    private static void logVerbose(String message) { Log.v("HourAlerts", message); }

    /**
     * Separate channel ids let the Angelus and the other hours each carry their own sound, because
     * a channel holds a single sound.
     */
    private final static String HOURS_CHANNEL = "hour-alert";
    private final static String ANGELUS_CHANNEL = "angelus-alert";
    /**
     * Every alert is posted under this one ID, so a new alert replaces any earlier one still on
     * screen.
     */
    private final static int MESSAGE_ID = 3;

    // Vibration pattern for alerts.
    private static long[] pattern = { 0, 400, 500, 100 };

    /**
     * Builds an android.resource URI from the package name and the raw resource's integer ID. It
     * is used for the channel sound and, below Android O, for the notification sound.
     */
    public final static Uri AlertURI(Context ctx, boolean isAngelus) {
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + (isAngelus ? R.raw.church_bells : R.raw.bowl));
    }

    public final static Uri AlertURIx(Context ctx, boolean isAngelus) {
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + (isAngelus ? "church_bells.mp3" : "bowl.mp3"));
    }

    /**
     * Marks the sound as a notification-event sonification. It returns null below Android O, but
     * its only caller uses it inside an O-only branch.
     */
    public final static AudioAttributes AudioAttributesForAlert() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
            return builder.build();
        }
        return null;
    }

    // Creates a high-importance channel whose sound is the bells for the Angelus
    // and the bowl otherwise.
    private static final String createChannel(Context ctx, String channelId, String displayName, String description, boolean isAngelus) {
        // NotificationChannel exists only from Android O. Below that nothing is created, and the
        // id is still returned because NotificationCompat.Builder ignores the channel on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importanceOfChannel = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, displayName, importanceOfChannel);
            channel.enableLights(false);
            channel.setDescription(description);
            channel.setSound(AlertURI(ctx, isAngelus), AudioAttributesForAlert());
            channel.setVibrationPattern(pattern);
            channel.setLightColor(Color.BLUE);
            // Create
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            // This runs on every notification. Creating a channel that already exists keeps that
            // channel's original settings, so later changes to the sound or vibration here do not
            // reach existing installs.
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    /**
     * Chooses between the two fixed channels using isAngelus alone.
     */
    private static String createChannel(Context ctx, boolean isAngelus) {
        return isAngelus
                ? createChannel(ctx, ANGELUS_CHANNEL, "Angelus Alerts", "Reminders to say the Angelus", true)
                : createChannel(ctx, HOURS_CHANNEL,   "Hour Alerts",    "Reminders to say the Hours", false);
    }

    /**
     * today is passed straight to the intent. Folding to 12 first means all Angelus alerts open
     * the same hour.
     */
    public static void sendHourNotification(Context ctx, String content, int today, int whichHour) {
        // In case this is the angelus.
        if (Univ.hourIsAngelus(whichHour)) whichHour = 12;
        Intent intent = MainActivity.dateAndHourIntent(ctx, today, whichHour);
        logDebug("sendNotification(whichHour=" + whichHour + ")");
        sendNotification(ctx, content, intent, Univ.hourIsAngelus(whichHour));
    }

    public static void sendNotification(Context ctx, String messageText, Intent intent, boolean isAngelus) {
        String channelId = createChannel(ctx, isAngelus);
        logDebug("sendNotification(isAngelus=" + isAngelus + ")");

        // Prepare notification for display through Android
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);
        // CATEGORY_REMINDER is used from Android M, and CATEGORY_EVENT before that.
        String category = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? NotificationCompat.CATEGORY_REMINDER : NotificationCompat.CATEGORY_EVENT;
        builder.setSmallIcon(R.drawable.baseline_notifications_black_24)
                .setContentTitle(messageText).setContentText(" ").setCategory(category).setColor(Color.rgb(207, 189, 155))
                .setAutoCancel(true);

        // Set up the pending intent that fires when the user clicks the notification.
        if (intent != null) {
            // The request code comes from the current time so that each pending intent is distinct.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, (int)((System.currentTimeMillis()/100) % 2000000000L), intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            // The request code set above counts tenths of a second and wraps to stay within int
            // range. For example, 1,700,000,000,000 ms gives 17,000,000,000, which wraps to
            // 1,000,000,000.
            builder.setContentIntent(pendingIntent);
        }

        // This branch runs only where channels do not exist, so these settings stand in for the
        // channel's sound, vibration and importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Without channels, the sound and vibration are set on the notification itself.
            Uri soundUri = AlertURI(ctx, isAngelus);
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // In silent or vibrate ringer mode the sound goes to the notification stream. In
            // normal mode, or when no AudioManager is available, it goes to the alarm stream.
            int audioStream = audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_ALARM;
            builder.setSound(soundUri, audioStream);

            builder.setVibrate(pattern).setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Send the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
        // areNotificationsEnabled is checked only from Android N. On older versions notify is
        // always called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled()) {
            // A fixed notification ID replaces any existing notification.
            notificationManager.notify(MESSAGE_ID, builder.build());
        }
        // This logs whether or not notify actually ran.
        logDebug("notificationManager.notify called.");

        // Wake the screen if it is off.
        PowerManager pwr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on. The timed acquire releases the lock by itself
        // after 20 seconds, so no release call is needed.
        if (!pwr.isInteractive()) {
            PowerManager.WakeLock wl = pwr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
              "zensanex:hourAlertsLock");
            wl.acquire(20000);
        }
    }
}
