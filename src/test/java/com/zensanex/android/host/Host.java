package com.zensanex.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.zensanex.android.AudioPlaybackService;
import com.zensanex.android.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part, as Android would do it: the media browser's binding reaches the playback
 * service, then MainActivity is built from the manifest's application.
 */
public final class Host {
    public static ServiceController<AudioPlaybackService> player;

    public static ActivityController<MainActivity> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(AudioPlaybackService.class).create();
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlaybackService.class), player.get().onBind(bind));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static MainActivity start() {
        return launch(null).get();
    }
}
