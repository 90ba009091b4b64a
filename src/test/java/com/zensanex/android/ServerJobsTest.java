/*
 * Robolectric tests that run the app's network jobs end to end and check both what the user sees
 * and what the local test server logged under target/stub-server. Each test starts the activity
 * through Host, sets off one job (a registration code from About, a registration link, the podcast
 * index, the update check, the status upload, illustration downloads), then polls with waitFor
 * until the result from the background thread shows up. Log counts are taken before an action and
 * compared after it, so log lines from earlier tests don't skew the result. The tests share static
 * engine and application state, so the update test resets what it changes in a finally block.
 */
package com.zensanex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zensanex.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs that reach the server stand-in: licence, podcasts, update check, status upload. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Request log read by logLines, one request per line; it is read again on every call, so
     * counts include every request made so far.
     */
    private static final File SERVER_LOG = new File("target/stub-server/server.log");

    /**
     * The store the app itself reads and writes, so tests can seed settings and inspect what the
     * app saved.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Checks the condition before each sleep, so a condition that is already true returns at once;
     * otherwise it polls up to 300 times, 50 ms apart (about 15 s), running the main looper after
     * each sleep so results posted from background threads get delivered; if the condition is
     * still false, the final assert fails with the given message.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Depth-first walk that adds v itself and every descendant of the given type, in layout order,
     * to the same list, so get(0) is the first match on screen.
     */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    /**
     * Each TextView's text on its own line, so text spread over the title and the message can be
     * matched with one contains.
     */
    private static String texts(Dialog d) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(d.getWindow().getDecorView(), TextView.class, new ArrayList<>())) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /**
     * No registration may take hold: neither stored preference, no code in the application static,
     * and no Zensanex or upgrade entitlement.
     */
    private static void assertUnregistered() {
        assertNull(prefs().getString("Registration Code", null));
        assertNull(prefs().getString("Signature", null));
        assertNull(UnivApplication.registrationCode);
        assertFalse(UnivApplication.isZensanexOrUpgrade());
    }

    /** Requests the server stand-in logged ("GET host/path?query -> status ..."). */
    private static int logLines(String request, String status) {
        try {
            // A line counts only if it holds " GET " plus this exact host/path/query and " -> "
            // plus this status followed by a space.
            return (int) Files.readAllLines(SERVER_LOG.toPath()).stream()
                    .filter(l -> l.contains(" GET " + request) && l.contains(" -> " + status + " ")).count();
        } catch (java.io.IOException e) {
            // An unreadable or missing log counts as zero requests, so a before-count can be taken
            // before the server has logged anything.
            return 0;
        }
    }

    @Test
    public void registrationCodeFromAboutIsRefusedByTheLicenceServer() throws Exception {
        MainActivity main = Host.start();
        // About's negative button opens the registration-code entry dialog.
        main.performAboutZensanex(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog about = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("about")).getDialog();
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = views(entry.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        Button ok = entry.getButton(DialogInterface.BUTTON_POSITIVE);
        // Only digits count toward the nine needed, so "123-456-78" (eight digits) keeps OK
        // disabled and one more digit enables it.
        field.setText("123-456-78");
        assertFalse(ok.isEnabled());
        field.setText("123-456-789");
        assertTrue(ok.isEnabled());
        // The request the app must send: the dashes stripped from the code and the device identity
        // as UDID.
        String regcode = "licence.example/iphone-regcode-direct?UDID=" + Univ.getIdentity(main) + "&REGCODE=123456789&SOURCE=AndroidDirect";
        // Count before the click, so the later check needs exactly one new refused request.
        int refusals = logLines(regcode, "403");
        ok.performClick();

        Dialog progress = ShadowDialog.getLatestDialog();
        // Clicking OK puts up a separate progress dialog, and the server's refusal is shown in it.
        assertNotSame(entry, progress);
        waitFor("refusal shown", () -> texts(progress).contains("The licence server reported an error:\n\nRegistration code not recognised."));
        waitFor("nine digits sent, refused", () -> logLines(regcode, "403") == refusals + 1);
        // After a refusal the code entry dialog is still showing, and nothing was stored.
        assertTrue(entry.isShowing());
        assertUnregistered();
    }

    @Test
    public void registrationLinkIsRefused() {
        // getQueryParameter needs a hierarchical URI: "zensanex-calendar:?..." would throw
        Uri link = Uri.parse("zensanex-calendar://?regcode=123456789&signature=c2lnbmF0dXJl");
        // The activity handles the link and clears its data, yet nothing is registered.
        MainActivity main = Host.launch(new Intent(Intent.ACTION_VIEW, link)).get();
        assertNull(main.getIntent().getData());
        assertUnregistered();
    }

    private static int podcastTip() {
        // Scans every item on the page (typeNumbersOfAllItems(-1)) for the podcast tip; -1 means
        // the page offers none.
        for (int i = 0; i < Univ.typeNumbersOfAllItems(-1).length; i++) if (Univ.whichTip(i) == Univ.PodcastLinkTip) return i;
        return -1;
    }

    @Test
    public void podcastIndexIsFetchedOnResumeThenUnchanged() throws Exception {
        List<String> served = Files.readAllLines(new File("stubs/server/www/cdn.example/podcasts.txt").toPath());
        // Each line of the served index is tab-separated: field 1 is the title and field 2 the
        // link, and the last line is the latest podcast.
        String latest = served.get(served.size() - 1).split("\t")[1];
        // Baseline of "not modified" answers, so the later check needs a new one.
        int unchanged = logLines("cdn.example/podcasts.txt", "304");
        ActivityController<MainActivity> controller = Host.launch(null);
        File podcasts = PodcastFiles.downloadedFilename();
        waitFor("podcast index downloaded", () -> Univ.currentPodcastTitleMessage().contains(latest));
        // The downloaded copy must match the served file line for line.
        assertEquals(served, Files.readAllLines(podcasts.toPath()));
        MainActivity main = controller.get();
        prefs().edit().putBoolean(ZensanexSettings.KEY_OFFER_PODCASTS, false).commit(); // Settings: no latest podcast
        assertEquals(-1, podcastTip());
        prefs().edit().putBoolean(ZensanexSettings.KEY_OFFER_PODCASTS, true).commit();
        int tip = podcastTip();
        assertTrue(Univ.plainText(tip, false).contains(latest));
        main.tappedTip(tip, Univ.PodcastLinkTip);
        // Tapping the tip opens the latest line's link in an activity.
        assertEquals(served.get(served.size() - 1).split("\t")[2], shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(-1, podcastTip()); // dimmed once opened

        prefs().edit().remove("Last checked podcasts for update").commit(); // the four hours have passed
        // Pausing and resuming runs the check again, and the server's 304 must leave the file
        // unchanged.
        controller.pause().resume();
        waitFor("304 on the next check", () -> logLines("cdn.example/podcasts.txt", "304") > unchanged);
        assertEquals(served, Files.readAllLines(podcasts.toPath()));
    }

    @Test
    public void newerVersionShowsTheUpdateTip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // A due time one second in the past makes setup fetch the version file now.
            prefs().edit().putLong("Bare Next Update", System.currentTimeMillis() - 1000).commit();
            UpdateCheck.setup(app); // the next start, once "Bare Next Update" has passed
            waitFor("version file fetched", () -> UpdateCheck.newVersionAvailable);
            // Once the flag is set, the engine's value at 38 must read 1; the finally block puts
            // both back.
            assertEquals(1, Univ.get(38));

            MainActivity main = Host.start();
            ZensanexTextView.UnivItemView tip = null;
            // Asks the engine which tip each item view on the page shows; tip keeps the last
            // match.
            for (ZensanexTextView.UnivItemView v : views(main.getWindow().getDecorView(), ZensanexTextView.UnivItemView.class, new ArrayList<>()))
                if (Univ.whichTip(v.index) == Univ.UpdateAvailableTip) tip = v;
            assertNotNull("update tip on the page (ReadingPageTest taps it)", tip);
        } finally { // the engine and the static outlive this test
            Univ.set(38, 0);
            UpdateCheck.newVersionAvailable = false;
        }
    }

    @Test
    public void statusUploadGivesTheUniqueID() throws Exception {
        Host.start();
        // The first wait needs the ID stored from the upload; the second needs a non-zero hash in
        // the "upstate" preferences.
        waitFor("X-Debug-Log-ID stored", () -> prefs().getInt("UniqueID", 0) > 0);
        waitFor("state marked as uploaded", () -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("upstate", 0).getInt("hash", 0) != 0);
        // The stored preference and the in-memory state must hold the same ID.
        assertEquals(prefs().getInt("UniqueID", 0), ZensanexState.state.getUniqueID());
    }

    @Test
    public void illustrationDownloadsStayBehindTheRegistration() {
        Host.start();
        assertArrayEquals(new String[] {"nativity"}, Univ.illustrationKeys()); // the asset index reached the engine
        // While unregistered, no downloader exists and the download directory holds no files.
        assertNull(IllustrationDownloads.downloads.downloader);
        assertEquals(0, IllustrationFiles.files.getIllustrationDownloadDirectory().list().length);
        assertUnregistered();
    }
}
