/*
 * Robolectric tests for the settings screens, the daytime-prayer options, hour alerts, moment
 * alerts, rescheduling at boot, and the preference backup agent. Helpers work the UI as a user
 * would: click finds a view in the root frame by its content description, tap clicks a row of the
 * PreferenceFragment shown in R.id.webFrame, and choose picks an entry in the list dialog that a
 * ListPreference opens. Results are checked in the engine (Univ values and the page's plain text),
 * in preferences, and in Robolectric's AlarmManager and NotificationManager shadows. launchAt sets
 * controller, which tapNotification and the lifecycle steps use, so each test calls launchAt
 * before those.
 */
package com.zensanex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.backup.BackupDataOutput;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.*;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.zensanex.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by launchAt; tapNotification, recreate and the restart steps go through it.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launchAt(int hour) {
        // Opens the adjusted today at the given hour index, the same path an hour alert's intent
        // takes.
        controller = Host.launch(MainActivity.dateAndHourIntent(app, Utilities.adjustedToday(), hour));
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String page() {
        // Plain text of the whole current page as the engine renders it, used to tell whether a
        // setting changed the page.
        return Univ.plainText(Univ.HOUR_NOTHING, false);
    }

    /**
     * Depth-first search that returns the first matching view, v included, or null when none
     * matches.
     */
    private static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(MainActivity main, String description) {
        // Clicks the first view whose content description equals the text, then runs the looper so
        // the work the click posts completes.
        find(main.rootFrame, v -> description.equals(v.getContentDescription())).performClick();
        idle();
    }

    private static PreferenceFragment shown(MainActivity main) { // the screen in the root frame
        // Settings screens take the place of the page in R.id.webFrame; the result is null once
        // they are closed.
        return (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.webFrame);
    }

    /** Taps the first row whose title starts with the given text. */
    private static Preference tap(PreferenceFragment screen, String title) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        // Goes through the adapter's rows in order; category headers are skipped, and
        // performItemClick gets a row view built by the adapter, as a real tap supplies one.
        for (int i = 0; i < list.getCount(); i++) {
            Preference p = (Preference) list.getItemAtPosition(i);
            if (!(p instanceof PreferenceCategory) && p.getTitle().toString().startsWith(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return p;
            }
        }
        // Fails the test by name when no row matches, which is also how tests check a title such
        // as "Vespers (7:40pm)".
        throw new AssertionError("no row " + title);
    }

    private static void choose(PreferenceFragment screen, String title, String entry) {
        // Position of the entry's label in the ListPreference's entries; tapping the row opens its
        // dialog, whose list gets a click at that position.
        int which = Arrays.asList(((ListPreference) tap(screen, title)).getEntries()).indexOf(entry);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    private List<ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ScheduledAlarm> found = new ArrayList<>();
        // Only alarms whose PendingIntent's saved intent targets the given receiver class by
        // component name.
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) found.add(a);
        return found;
    }

    /**
     * Exactly one notification may be posted, and its channel must carry the expected sound.
     */
    private Notification posted(Uri sound) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals(sound, manager.getNotificationChannel(all.get(0).getChannelId()).getSound());
        return all.get(0);
    }

    /** Taps the notification: its intent reaches the running (singleTop) activity. */
    private void tapNotification(Notification n) throws Exception {
        // Sending the content intent records an activity start in the shadow; newIntent hands it
        // to the running activity instead of a new one.
        n.contentIntent.send();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
    }

    @Test
    public void settingsApplyEachKind() {
        launchAt(4); // Lauds: psalms, and their psalm-prayers
        controller.recreate(); // a new activity while the screen is kept on (5 minutes) keeps it on too
        MainActivity main = controller.get();
        assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        click(main, "Settings");
        PreferenceFragment settings = shown(main);
        Preference timer = settings.findPreference("Activity Timer");
        // The timer row's summary follows the "Keep screen turned on" choice, first the 5-minute
        // value and then the device setting.
        assertEquals("Add 5 minutes", timer.getSummary());
        choose(settings, "Keep screen turned on", "Use device settings");
        assertEquals("Use device settings", timer.getSummary());

        String before = page();
        tap(settings, "Psalm-prayers"); // an engine setting: the page changes
        assertNotEquals(before, page());
        // This row turns the engine's OFFER_PODCASTS off, so it reads 0 after one tap.
        tap(settings, "Show latest podcast");
        assertEquals(0, Univ.get(Univ.OFFER_PODCASTS));
        tap(settings, "Suppress pinch-zoom");
        // With pinch-zoom suppressed, the activity drops its static gesture detector.
        assertNull(MainActivity.scaleGestureDetector);

        tap(settings, "Wider margins"); // a display setting: the page is laid out with it
        // The layout runs from posted work, so the looper is run for 100 ms before the item view's
        // left edge is read (80 with wider margins).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(80, find(main.rootFrame, v -> v instanceof ZensanexTextView.UnivItemView).getLeft());

        tap(settings, "Page by page"); // the reading view
        // Page by page replaces the activity's container with a UnivPagesView, so the activity is
        // fetched again from the controller.
        main = controller.get();
        assertTrue(main.container instanceof UnivPagesView);
        click(main, "Back to Text");
        assertNull(shown(main));
    }

    @Test
    public void settingsSurviveRestartAndDownloadedAudioIsDeleted() throws Exception {
        MainActivity main = launchAt(4);
        click(main, "Settings");
        PreferenceFragment settings = shown(main);
        tap(settings, "Psalm-prayers");
        choose(settings, "Local Calendar", "England");
        choose(settings, "Religious Order", "Dominicans");
        // The chosen local calendar and religious order show up together in the page heading.
        assertTrue(page(), page().contains("England (Dominicans)"));
        choose(settings, "Layout", "One verse a line"); // ESV layout: a calendar setting
        // One verse a line is stored as the engine value at 35, which must survive the restart
        // below.
        assertEquals(1, Univ.get(35));
        choose(settings, "Extra language", "Spanish");
        ZensanexState.state.hour.set(6); // Readings at Mass: the reading in Spanish by each reading
        assertTrue(page().contains("La primera lectura del día") && page().contains("El Evangelio del día"));

        // One file in the soup directory and one under Downloads in the music base; the delete
        // must remove both.
        File chunk = new File(MusicFiles.soupDirectory(), "chunk.mp3");
        File album = new File(MusicFiles.musicFiles.getMusicDownloadBaseDirectory(), "Downloads/album.mp3");
        album.getParentFile().mkdirs();
        assertTrue(chunk.createNewFile() && album.createNewFile());
        ((ButtonPreference) tap(settings, "Delete downloaded audio")).getOnClickListener().onClick(null); // its button
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (int i = 0; i < 100 && chunk.exists(); i++) Thread.sleep(50); // the soup's own thread
        assertFalse(album.exists() || chunk.exists());

        // Destroying the activity and clearing value 35 leaves only what was saved, which the
        // relaunch must apply again.
        controller.pause().stop().destroy();
        Univ.set(35, 0); // a new process: the engine starts without it
        launchAt(4);
        assertEquals(1, Univ.get(35));
        // England is stored as code "eng", and the one tap on Psalm-prayers turned them off.
        assertEquals("eng", ZensanexState.state.calendarCode.value);
        assertFalse(ZensanexState.state.hoursPsalmPrayers.value);
    }

    @Test
    public void rsvPurchasePageOpensAndBuyingDoesNothing() throws Exception {
        MainActivity main = launchAt(4);
        click(main, "Settings");
        // Choosing RSV doesn't switch the version; it opens a dialog with the purchase page in a
        // WebView.
        choose(shown(main), "English readings", "Revised Standard Version");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView page = (WebView) find(dialog.getWindow().getDecorView(), v -> v instanceof WebView);
        assertEquals("file:///android_asset/purchases/R0049.htm", shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws if it is missing, so the page the WebView loaded must exist.
        app.getAssets().open("purchases/R0049.htm").close();
        ((AboutPurchases.AboutFragment.WebViewJavaScriptInterface) shadowOf(page).getJavascriptInterface("app")).buy();
        idle();
        // A buy through the page's "app" interface closes the dialog and leaves hoursRSV at 0, and
        // the commerce layer then reports 1.
        assertFalse(dialog.isShowing());
        assertEquals(0, ZensanexState.state.hoursRSV.value);
        assertEquals(1, Commerce.commerce.purchaseStateRSV());
    }

    @Test
    public void daytimePageConfirmsIntoTheEngineAndThePageRedisplays() {
        MainActivity main = launchAt(8); // Midday Prayer
        // The item the engine marks as the daytime-prayer content.
        View item = find(main.rootFrame, v -> v instanceof ZensanexTextView.UnivItemView
                && Univ.which(((ZensanexTextView.UnivItemView) v).index) == Univ.CONTENT_DAYTIME);
        long t = SystemClock.uptimeMillis(); // a tap on its menu button, top right
        // DOWN and UP 50 ms apart, 2 px in from the top right corner, where the item's menu button
        // sits; a second of looper time lets the tap and the screen change finish.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, item.getWidth() - 2, 2, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, item.getWidth() - 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PreferenceFragment daytime = shown(main);
        CheckBoxPreference afternoon = (CheckBoxPreference) tap(daytime, "Afternoon Prayer");
        tap(daytime, "Only");
        // Afternoon Prayer plus Only makes Afternoon the single daytime hour, so the Midday page
        // says it is not offered.
        assertTrue(page(), page().contains("Midday Prayer is not offered: your daytime prayer is Afternoon Prayer."));
        // The calendar settings are stored Base64-encoded; decoded, they hold key=value lines, and
        // this choice gives dm=2 followed by do=0.
        assertTrue(new String(android.util.Base64.decode(prefs.getString("Calendar Settings", ""), 0)).contains("dm=2\ndo=0"));
        tap(daytime, "Midday Prayer");
        // Choosing Midday Prayer clears the Afternoon Prayer box.
        assertFalse(afternoon.isChecked());
        tap(daytime, "Mid-Morning Prayer and Afternoon Prayer with the complementary");
        // The complementary option offers the hour again, so the notice is gone.
        assertFalse(page().contains("is not offered"));
    }

    @Test
    public void hourAlertIsSetFiresAndOpensItsHour() throws Exception {
        MainActivity main = launchAt(0);
        click(main, "Settings");
        SwitchPreference lauds = (SwitchPreference) tap(shown(main), "Lauds");
        // The first tap opens a time picker; cancelling it leaves the switch off and its title
        // without a time.
        ShadowDialog.getLatestDialog().cancel(); // back: nothing is set, and the switch shows it
        idle();
        assertFalse(lauds.isChecked());
        assertEquals("Lauds", lauds.getTitle());
        tap(shown(main), "Lauds");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker follows the locale's 12-hour format.
        assertFalse(((ShadowTimePickerDialog) Shadow.extract(picker)).getIs24HourView()); // en-US: "h:mm a"
        picker.updateTime(7, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The time is saved as hour * 100 + minute, so 7:15 becomes 715.
        assertEquals(715, prefs.getInt("HourAlert-Lauds", 0));
        List<ScheduledAlarm> set = alarmsFor(HourAlertReceiver.class);
        assertFalse(set.isEmpty());

        // Keeps one alarm's intent, cancels every scheduled one, then fires the kept intent by
        // hand; any alarm found afterwards was scheduled again by the receiver.
        PendingIntent fire = set.get(0).operation;
        for (ScheduledAlarm a : set) app.getSystemService(AlarmManager.class).cancel(a.operation);
        fire.send();
        idle();
        Notification n = posted(HourAlerts.AlertURI(app, false));
        // The alert names the hour in full.
        assertEquals("Morning Prayer (Lauds)", n.extras.getString(Notification.EXTRA_TITLE));
        tapNotification(n);
        // Tapping the alert opens hour 4 on today's date.
        assertEquals(4, ZensanexState.state.hour.hour);
        assertEquals(Utilities.today(), ZensanexState.state.dateAndCommon.yyyymmdd);
        assertFalse(alarmsFor(HourAlertReceiver.class).isEmpty()); // the next ones
        ZensanexState.state.hour.set(2); // the reader moves on: a recreate keeps that hour
        controller.recreate();
        // Recreating keeps the hour the reader moved to, not the alert's hour.
        assertEquals(2, ZensanexState.state.hour.hour);
    }

    @Test
    public void momentsOnFireAndOff() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        long halfPastNoon = 12 * 3600000 + 1800000; // the 4th moment's hour, whenever the test runs
        // The offset is 12:30 minus the UTC time of day, so local time is now 12:30: at 03:00 UTC
        // (10,800,000 ms) it is 45,000,000 − 10,800,000 = 34,200,000 ms, that is +9:30. The
        // default zone is JVM-wide, so finally restores it.
        TimeZone.setDefault(new SimpleTimeZone((int) (halfPastNoon - System.currentTimeMillis() % 86400000), "12:30"));
        try {
            MainActivity main = launchAt(0);
            click(main, "Settings");
            // Switching alerts on schedules nine moment alarms.
            tap(shown(main), "Show alerts");
            List<ScheduledAlarm> set = alarmsFor(MomentReceiver.class);
            assertEquals(9, set.size());
            set.get(0).operation.send();
            idle();
            Notification n = posted(Moments.AlertURI(app));
            // Fired by hand, the first alarm posts the text of moment 3 for today.
            assertEquals(Univ.messageForMoment(Utilities.today(), 3), n.extras.getString(Notification.EXTRA_TEXT));
            tapNotification(n);
            assertEquals(4, ZensanexState.state.hour.hour);
            // Switching alerts off cancels every moment alarm.
            tap(shown(main), "Show alerts");
            assertTrue(alarmsFor(MomentReceiver.class).isEmpty());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bootSetsTheAlarmsAgain() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // granted, as the manifest asks
        // Both settings the boot broadcast reads: moments on and a Vespers alert at 19:00.
        prefs.edit().putBoolean("Moments", true).putInt("HourAlert-Vespers", 1900).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(9, alarmsFor(MomentReceiver.class).size());
        assertFalse(alarmsFor(HourAlertReceiver.class).isEmpty());
    }

    @Test
    public void backupAgentBacksUpAndRestoresTheDefaultPreferences() throws Exception {
        // The manifest must name this agent, or Android would never call it.
        assertEquals(PreferencesBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        prefs.edit().putBoolean("Moments", true).putInt("HourAlert-Vespers", 1940).commit();
        PreferencesBackupAgent agent = Robolectric.buildBackupAgent(PreferencesBackupAgent.class).create().get();
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        try (ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getCacheDir(), "backup"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            // A null old state asks for a full backup, and the state file goes to the cache
            // directory.
            agent.onBackup(null, data, state);
        }
        BackupDataEntity saved = ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities().get(0);
        // The default preferences are backed up as one entity keyed "prefs:" plus the file's name.
        assertEquals("prefs:" + app.getPackageName() + "_preferences", saved.key());
        assertTrue(new String(saved.data()).contains("Moments"));

        SharedPreferences.Editor wipe = prefs.edit(); // wiped, as on a new device
        // Removes every key so nothing survives except what the restore writes back.
        for (String key : prefs.getAll().keySet()) wipe.remove(key);
        wipe.commit();
        try (ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getCacheDir(), "restored"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            // Restores from the very entity saved above, with app version 1.
            agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(saved).build(), 1, state);
        }
        agent.reloadSharedPreferences(); // as Android does after a restore
        MainActivity main = launchAt(0);
        click(main, "Settings");
        // The restored values reach the screens: the Moments switch is on, and 1940 shows in the
        // title as 7:40pm.
        assertTrue(((SwitchPreference) shown(main).findPreference("Moments")).isChecked());
        tap(shown(main), "Vespers (7:40pm)");
    }
}
