/*
 * Drives the Lauds page's bottom audio toolbar under Robolectric and checks the shared
 * ZensanexState, the dialogs shown and the files left in the audio soup. Every test calls launch
 * first, which sets main and bar for the button helpers. Tests either let Play fetch from the
 * server or place Lauds' index and chunks in the soup beforehand. waitFor sleeps in real time
 * while moving the main looper's clock, so background threads and the work they post both
 * progress. The upkeep tests fire network callbacks by hand and read About's report.
 */
package com.zensanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zensanex.android.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * LAUDS is the hour handed to the page intent; LAUDS_ALBUM is the album number written into
     * hotlist.txt and read back in About as "Hot: 38 Lauds 3/3", where 3/3 matches the three chunk
     * names below.
     */
    static final int LAUDS = 4, LAUDS_ALBUM = 38;
    static final String[] LAUDS_CHUNKS = { "intro", "gloria", "lauds-ps" };
    /**
     * The files the audio server hands out, an index and one mp3 per chunk; tests copy them into
     * the soup or compare the soup's files with them by length.
     */
    static final File SERVED = new File("stubs/server/www/audio.example/soup");
    MainActivity main;
    View bar;

    /**
     * Opens today's adjusted Lauds page and keeps the activity and its bottom toolbar for the
     * button helpers.
     */
    void launch() {
        main = Host.launch(MainActivity.dateAndHourIntent(RuntimeEnvironment.getApplication(), Utilities.adjustedToday(), LAUDS)).get();
        bar = find(main.rootFrame, BottomToolbarView.class);
    }

    /**
     * Depth-first and pre-order: the view itself is tested before its children, so the first match
     * in layout order wins; returns null when no view in the tree has that type.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @After
    public void endPlayer() {
        if (Host.player != null) Host.player.destroy(); // the app's process ends with its test
    }

    /**
     * Ids are looked up inside the toolbar only; as the tests use them, button1 is Play, button2
     * Pause, button3 Stop, button4 the next track and button5 the track list.
     */
    View button(int id) { return bar.findViewById(id); }

    /**
     * The idle runs whatever the click posted to the main thread before the caller asserts.
     */
    void tap(int id) {
        button(id).performClick();
        idle();
    }

    /**
     * Runs only the main-thread tasks already due; it does not move the looper's clock, so delayed
     * posts stay queued.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the background threads (downloads, the player's ticks) and the main looper run. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s of real time and 10 s of looper time, before the
        // final assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The sleep lets real threads progress; idleFor advances the paused looper's clock so
            // their posted and delayed callbacks run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    static int state() { return ZensanexState.state.playerState.state; }

    /**
     * Play may first fetch audio and build tracks off the main thread, so a tap alone does not
     * reach PLAYING.
     */
    void play() throws InterruptedException {
        tap(R.id.button1);
        waitFor(() -> state() == ZensanexState.PlayerState.PLAYING);
    }

    @Test
    public void playerToolbarShowsOnceAudioExistsWithPlayEnabled() {
        launch();
        assertTrue(bar.isShown());
        assertTrue(button(R.id.button1).isEnabled());
        assertFalse(button(R.id.button2).isEnabled() || button(R.id.button3).isEnabled());
        List<View> clicked = new ArrayList<>();
        View.OnClickListener seen = clicked::add;
        // A global listener hears every performClick in the process; it is removed before the
        // assert so it cannot reach later tests.
        ShadowView.addGlobalPerformClickListener(seen);
        long t = SystemClock.uptimeMillis(); // a tap on the disabled Pause button
        // A real down and an up 50 ms later at (2, 2) inside the button: an enabled button would
        // click on the up, a disabled one must not.
        button(R.id.button2).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        button(R.id.button2).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        idle();
        ShadowView.removeGlobalPerformClickListener(seen);
        assertTrue(clicked.isEmpty());
    }

    @Test
    public void cancelWhileTheAudioIsFetchedPlaysNothing() throws Exception {
        launch();
        button(R.id.button1).performClick(); // Play: the index is fetched first
        // Play shows a progress dialog while the index is fetched; its positive button is the
        // Cancel pressed next.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.getButton(ProgressDialog.BUTTON_POSITIVE).performClick(); // Cancel
        waitFor(UnivAudio::audioIndexExists); // the download ran on
        upkeepDone();
        // Exactly one ProgressDialog was shown in the whole test, and the player never left NIL.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        assertEquals(ZensanexState.PlayerState.NIL, state());
    }

    @Test
    public void playFetchesTheAudioBuildsTracksAndPlaysThem() throws Exception {
        launch();
        play();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
        assertTrue(laudsFetched());
        // The tracks are written into one temp file whose expected size is the sum 4784 + 3952 +
        // 6240 = 14976 bytes.
        byte[] tracks = Files.readAllBytes(main.trackCollection.temp.filename.toPath());
        assertEquals(4784 + 3952 + 6240, tracks.length);
        assertEquals((byte) 0xFF, tracks[0]);
        // Two tracks are built from the three chunks, and the player starts at track 1 of 2,
        // numbered from 1.
        assertEquals(2, main.trackCollection.tracks.length);
        assertNotNull(shadowOf(Host.player.get()).getLastForegroundNotification());
        assertEquals(2, ZensanexState.state.playerState.trackCount);
        assertEquals(1, ZensanexState.state.playerState.trackNumber);
        assertTrue(button(R.id.button2).isEnabled() && !button(R.id.button1).isEnabled());
        ZensanexTextView text = find(main.rootFrame, ZensanexTextView.class);
        assertTrue(Univ.plainText(text.highlightedItem, false).startsWith("V. O God, come to my aid.")); // the Introduction
        tap(R.id.button4);
        // The skip and the highlight move happen after the tap returns, so this polls.
        waitFor(() -> Univ.plainText(text.highlightedItem - 2, false).equals("Psalmody")); // the psalm: after its heading and title
    }

    @Test
    public void pauseResumeSkipAndStop() throws Exception {
        // Lauds' audio is placed in the soup first, so Play reaches PLAYING without a fetch.
        laudsInTheSoup();
        launch();
        play();
        tap(R.id.button2);
        assertEquals(ZensanexState.PlayerState.PAUSED, state());
        assertTrue(button(R.id.button1).isEnabled());
        tap(R.id.button1);
        assertEquals(ZensanexState.PlayerState.PLAYING, state());
        tap(R.id.button4);
        assertEquals(2, ZensanexState.state.playerState.trackNumber);
        // Track 2 of 2 is the last, so the next-track button is disabled.
        assertFalse(button(R.id.button4).isEnabled());
        tap(R.id.button3);
        assertEquals(ZensanexState.PlayerState.NIL, state());
        assertTrue(button(R.id.button1).isEnabled() && !button(R.id.button3).isEnabled());
        assertTrue(shadowOf(Host.player.get()).isForegroundStopped());
    }

    @Test
    public void listTracksPlaysTheChosenTrackAndItsFileGoesWithItsLastUser() throws Exception {
        laudsInTheSoup();
        launch();
        play();
        UnivAudio.TrackCollection tc = main.trackCollection;
        // The use count before the list opens, to show that a cancelled list takes no use.
        int uses = tc.useCount;
        tap(R.id.button5);
        main.blueArrowPopup.dismiss(); // cancelled
        idle();
        assertEquals(uses, tc.useCount);
        tap(R.id.button5);
        ListView list = main.blueArrowPopup.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second track; choosing it closes the popup and clears main.blueArrowPopup.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertNull(main.blueArrowPopup);
        assertEquals(1, ZensanexState.state.playerState.trackCount);
        assertEquals("Psalmody", tc.tracks[0].name);
        assertEquals(ZensanexState.PlayerState.PLAYING, state());
        tap(R.id.button3);
        assertTrue(tc.temp.filename.exists()); // still the toolbar's
        // A new Play builds new tracks, and the old collection's temp file is deleted once nothing
        // uses it.
        play();
        assertFalse(tc.temp.filename.exists());
    }

    @Test
    public void aPlaybackErrorShowsTheErrorLog() throws Exception {
        laudsInTheSoup();
        launch();
        // Every media source reports 2000 ms of audio with an I/O error scheduled at 500 ms, so
        // each attempt to play fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        tap(R.id.button1);
        // String.valueOf keeps a null title from throwing while the newest dialog is not yet the
        // log.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Audio error log".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(log.isShowing());
        String text = shadowOf(log).getMessage().toString();
        for (int track = 1; track <= 2; track++) // each track is tried three times, then the next one
            assertEquals(text, 3, text.split("ERROR Track " + track + " ", -1).length - 1);
        assertEquals(ZensanexState.PlayerState.NIL, state());
    }

    @Test
    public void aTrackThatCannotBeReadStopsThePlayAndItsTracksGoWithTheirLastUser() throws Exception {
        laudsInTheSoup();
        launch();
        // File-descriptor data sources are keyed by text holding their offset, so the source at
        // offset 0 can be singled out.
        DataSource.setFileDescriptorTransform((fd, offset) -> "damaged " + offset);
        // Setting that source on a player throws IOException, so the first track cannot be read.
        ShadowMediaPlayer.addException(DataSource.toDataSource("damaged 0"), new IOException("unreadable"));
        tap(R.id.button1);
        waitFor(() -> main.trackCollection != null && state() == ZensanexState.PlayerState.NIL);
        UnivAudio.TrackCollection failed = main.trackCollection;
        // The new keys no longer match the exception, so the next Play can load its tracks.
        DataSource.setFileDescriptorTransform((fd, offset) -> "sound " + offset);
        play(); // the next Play loads new tracks in its place
        assertEquals(0, failed.useCount);
        assertFalse(failed.temp.filename.exists());
    }

    /**
     * Opens About, gathers the text of every TextView in its window, one per line, then dismisses
     * it so later lookups find the newest dialog.
     */
    String about() {
        main.performAboutZensanex(null);
        idle();
        Dialog about = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        collect(about.getWindow().getDecorView(), text);
        about.dismiss();
        idle();
        return text.toString();
    }

    /**
     * Any TextView, buttons included since Button extends it, adds its text and a newline before
     * its children are visited.
     */
    static void collect(View v, StringBuilder text) {
        if (v instanceof TextView) text.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text);
    }

    /** Lauds' audio already in the soup, as an earlier play left it: Play fetches nothing (the fetch
     *  and the upkeep's batch that Play starts can race over the same chunk files). */
    static void laudsInTheSoup() throws Exception {
        // Files.copy without REPLACE_EXISTING throws if a target already exists, so this must run
        // before anything fills the soup.
        Files.copy(new File(SERVED, "index.txt").toPath(), UnivAudio.soupFile("").toPath());
        for (String chunk : LAUDS_CHUNKS)
            Files.copy(new File(SERVED, chunk + ".mp3").toPath(), UnivAudio.soupFile(chunk).toPath());
    }

    /**
     * Compares lengths only; File.length gives 0 for a missing file, so an unwritten chunk counts
     * as not fetched.
     */
    static boolean laudsFetched() {
        for (String chunk : LAUDS_CHUNKS)
            if (UnivAudio.soupFile(chunk).length() != new File(SERVED, chunk + ".mp3").length()) return false;
        return true;
    }

    /** The upkeep's last steps after a fetch, so that none of them reaches into the next test. */
    static void upkeepDone() throws InterruptedException {
        // Half a second of real time for background threads, then two seconds of looper time for
        // what they posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Lauds played lately, as a previous run left it in the soup. */
    static void laudsPlayedLately() throws Exception {
        MusicFiles.soupDirectory().mkdirs();
        // One line, album=millis, marking album 38 as played at the current time.
        Files.writeString(new File(MusicFiles.soupDirectory(), "hotlist.txt").toPath(),
                LAUDS_ALBUM + "=" + System.currentTimeMillis() + "\n");
    }

    @Test
    public void onANetworkConnectionUpkeepFetchesChunkBatchesAndMovesUnneededChunksToTheCache() throws Exception {
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(300); // the choices applied at start found no album played lately
        laudsPlayedLately();
        // A rosary chunk that the hotlist does not name, which upkeep should move out of the soup.
        Files.copy(new File(SERVED, "rosary.mp3").toPath(), UnivAudio.soupFile("rosary").toPath());
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Each registered network callback is told a network is available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(connectivity.getActiveNetwork());
        waitFor(() -> UnivAudio.soupFile("lauds-ps").length() == 6240 && !UnivAudio.soupFile("rosary").exists());
        String report = about();
        // About lists album 38 with all three of its chunks, and one file in the cache.
        assertTrue(report, report.contains("Hot: 38 Lauds 3/3"));
        assertTrue(report, report.contains("cache 0MB (1)"));

        SoupManager.manager().deleteDownloadedFiles(); // Settings' Delete downloaded audio
        File hotlist = new File(MusicFiles.soupDirectory(), "hotlist.txt");
        // Deletion clears the chunks, the index and the hotlist after the call returns, so this
        // polls.
        waitFor(() -> !UnivAudio.soupFile("lauds-ps").exists() && !UnivAudio.audioIndexExists() && !hotlist.exists());
        laudsPlayedLately(); // and played again; the network comes back: the index is fetched anew, then the chunks
        // Lost, then available, on each callback, so upkeep sees a new connection.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        waitFor(AudioTest::laudsFetched);
        upkeepDone();
    }

    @Test
    public void aServerErrorHaltsUpkeepAndAboutSaysSo() throws Exception {
        laudsPlayedLately(); // and the stored index names a chunk that the server lacks
        // Appends one tab-separated chunk line and one track line naming a chunk "lost" that the
        // served files do not include.
        Files.writeString(UnivAudio.soupFile("").toPath(), Files.readString(new File(SERVED, "index.txt").toPath())
                + "chunk\tlost\t100\ntrack\t38\t3803\t1\tLost\t-\t-\tlost\t0.00\n");
        launch(); // the audio-related choices are applied at start
        waitFor(() -> SoupManager.manager().haltedState().length() > 0);
        String report = about();
        assertTrue(report, report.contains("Halted: "));
    }
}
