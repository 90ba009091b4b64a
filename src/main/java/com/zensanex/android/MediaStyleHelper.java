package com.zensanex.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

public class MediaStyleHelper {

    private static final String CHANNEL_ID = "com.zensanex.audio";
    private static final int NOTIFICATION_ID = 21963;

    /**
     * Builds a PendingIntent that delivers a media button key event for the given action.
     * From API level 31 the intent is built here directly, with FLAG_IMMUTABLE; on earlier
     * levels MediaButtonReceiver.buildMediaButtonPendingIntent is used.
     *
     * @param context the caller context
     * @param action the playback action to be sent as a media button event
     * @return PendingIntent
     */
    static public
    PendingIntent
    buildMediaButtonPendingIntent(Context context, long action)
    {
        // From API 31 a PendingIntent must declare mutability, so the intent is built here with
        // FLAG_IMMUTABLE; the key code doubles as request code so each action gets its own
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ComponentName recv = MediaButtonReceiver.getMediaButtonReceiverComponent(context);
            int keyCode = PlaybackStateCompat.toKeyCode(action);
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(recv);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            return PendingIntent.getBroadcast(context, keyCode, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            return MediaButtonReceiver.buildMediaButtonPendingIntent(context, action);
        }
    }

public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession) {

    MediaControllerCompat controller = mediaSession.getController();
    MediaMetadataCompat mediaMetadata = controller.getMetadata();
    // Assumes the session already has metadata set; without it getDescription is called on null.
    MediaDescriptionCompat description = mediaMetadata.getDescription();

    // From Android O notifications need a channel; recreating it with the same id keeps the
    // existing channel, so this is repeated on each call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            CharSequence name = "Zensanex Audio";
            String channelDescription = "Audio playback status.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(channelDescription);
            channel.setVibrationPattern(null);
            channel.setSound(null,null);
            channel.enableLights(false);
            channel.setLightColor(Color.BLUE);

            notificationManager.createNotificationChannel(channel);
        }
    }

    NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, CHANNEL_ID);

    // The STOP media button intent is used as the delete intent, so swiping the notification away
    // stops playback.
    PendingIntent notificationButtonIntent =
            buildMediaButtonPendingIntent(context,
                    PlaybackStateCompat.ACTION_STOP);

    builder
        // Add the metadata for the currently playing track
        .setContentTitle(description.getTitle())
        .setContentText(description.getSubtitle())
        .setSubText(description.getDescription())
        .setLargeIcon(description.getIconBitmap())

        // Enable launching the player by clicking the notification
        .setContentIntent(controller.getSessionActivity())

        // Send a stop action when the notification is swiped away
        .setDeleteIntent(notificationButtonIntent)

        // Make the transport controls visible on the lockscreen
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    return builder;
}
}
