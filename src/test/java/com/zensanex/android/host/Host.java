package com.zensanex.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.zensanex.android.AudioPlaybackService;
import com.zensanex.android.MainActivity;
import com.zensanex.android.ZensanexState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The host's part, as Android would do it: the server stand-in runs, the media browser's binding
 * reaches the playback service, then MainActivity is built from the manifest's application.
 */
public final class Host {
    public static ServiceController<AudioPlaybackService> player;
    private static Process server;

    /** Starts stubs/server (its own process, on 127.0.0.1:443) unless it is already up. */
    public static synchronized void ensureServer() {
        if (serverUp()) return;
        try {
            File log = new File("target/stub-server/server.log");
            log.getParentFile().mkdirs();
            // It gets this JVM's trust store as its key store, so the app trusts what it serves.
            // If javax.net.ssl.trustStore is unset, start() throws NullPointerException, which is
            // not caught here.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/StubServer.java", "443", "stubs/server/www",
                    System.getProperty("javax.net.ssl.trustStore"), "changeit")
                    .redirectErrorStream(true).redirectOutput(log).start();
            // The server outlives each test and stops only when this JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits at most 300 × 100 ms = 30 s, plus each check's connect time of up to 200 ms.
            for (int i = 0; i < 300 && !serverUp(); i++) Thread.sleep(100);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (!serverUp()) throw new IllegalStateException("stubs/server did not start");
    }

    private static boolean serverUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        ensureServer();
        Application app = RuntimeEnvironment.getApplication();
        // Done before the service and the activity are built, so both see the fresh singletons.
        newProcessState(app);
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the exact-alarm permission, granted as the manifest asks
        // Every data source reports 2000 ms of play and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // what each track's data plays
        player = Robolectric.buildService(AudioPlaybackService.class).create();
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        // This must come before setup(). The activity's media browser binds during setup and must
        // get this created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlaybackService.class), player.get().onBind(bind));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the work that binding and setup posted to the main looper, before the test sees the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Android starts the app in a new process; in this JVM the state singleton outlives a test and
     * keeps an earlier test's preferences (its connectToContext keeps the first), so it is made again;
     * so is SoupManager's, which keeps an earlier test's downloads and posted changes.
     */
    private static void newProcessState(Application app) {
        try {
            Constructor<ZensanexState> make = ZensanexState.class.getDeclaredConstructor();
            make.setAccessible(true);
            ZensanexState.state = make.newInstance();
            Class<?> soup = Class.forName("com.zensanex.android.SoupManager");
            Constructor<?> makeSoup = soup.getDeclaredConstructor();
            Method manager = soup.getDeclaredMethod("manager");
            makeSoup.setAccessible(true);
            manager.setAccessible(true);
            // The fresh instance's fields are copied into the object manager() returns rather than
            // replacing it, so whoever holds that object sees the new state. Static fields are
            // left as they are.
            Object fresh = makeSoup.newInstance(), current = manager.invoke(null);
            for (Field field : soup.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(current, field.get(fresh));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Called from NewProcess, app is null, because the application is not made yet.
        ZensanexState.state.connectToContext(app);
    }

    /**
     * Before each test's application is made (listed in META-INF/services): the server runs, so
     * the application's onCreate reaches it (Upstate), and from the second test of a sandbox on,
     * the state singleton is made anew, so that work reaches this test's preferences, as in a
     * new process.
     */
    public static final class NewProcess implements TestEnvironmentLifecyclePlugin {
        private boolean first = true;

        @Override
        public void onSetupApplicationState() {
            ensureServer();
            // The first test of a sandbox already has new singletons, so only later tests need
            // them made again.
            if (!first) newProcessState(null);
            first = false;
        }
    }

    public static MainActivity start() {
        return launch(null).get();
    }
}
