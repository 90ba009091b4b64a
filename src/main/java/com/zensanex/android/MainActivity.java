package com.zensanex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Observable;
import java.util.Observer;

/**
 * The app's one activity: the thin top bar, the page container, the main toolbar and the player
 * toolbar, with every screen added into the root frame (R.id.webFrame).
 */
public class MainActivity extends Activity implements SubscriptionListener, PageCallbacks {

    /**
     * Every debug line goes under the "MainActivity" tag; logPlayButton also passes through here.
     */
    private static void logDebug(String message) { Log.d("MainActivity", message); }

    /**
     * Extra keys written by dateAndHourIntent and read, then removed, by applyDateAndHour.
     */
    static final String EXTRA_DATE = "com.zensanex.dateandhour.date";
    static final String EXTRA_HOUR = "com.zensanex.dateandhour.hour";
    /**
     * Local broadcast action handled by dateReceiver, whose intent carries "Date" and "Common" int
     * extras.
     */
    static final String DATE_SELECTOR = "com.zensanex.android.DateSelector";
    /**
     * Local broadcast action for which rebuildReceiver resets the illustration index before
     * rebuilding.
     */
    static final String ILLUSTRATIONS_UPDATE = "com.zensanex.android.IllustrationsUpdate";

    /**
     * Shared statically. It is null while pinch zoom is suppressed and after onDestroy.
     */
    static ScaleGestureDetector scaleGestureDetector;

    /**
     * True from onPause until the next onResume; ReviewRequest reads it when its delayed run
     * fires.
     */
    boolean paused;
    /**
     * The collection last prepared by playAlbum; this field holds one reference, which is released
     * only when a later playAlbum replaces it.
     */
    UnivAudio.TrackCollection trackCollection;
    /**
     * The popup shown by showPopup; closeMenu and the track-list dismiss listener clear it.
     */
    ListPopupWindowAtPoint blueArrowPopup;
    /**
     * True between toolbarVisibility.menuAppeared and the matching menuDisappeared, so a repeated
     * closeMenu cannot report the disappearance twice.
     */
    private boolean menuShowing;

    FrameLayout rootFrame;
    ZensanexContainer container;
    private MainToolbarView mainToolbar;
    private BottomToolbarStack bottomToolbarStack;
    /**
     * The mode the container was built for; preferenceListener compares the current mode against
     * it to decide on recreate.
     */
    private int viewMode;
    private MediaBrowserCompat mediaBrowser;
    /**
     * Stays null until the media browser's onConnected callback runs.
     */
    private MediaControllerCompat mediaController;
    /**
     * Main-looper handler, used for the delayed review request and as the thread on which
     * load-command results arrive.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Intent that opens this activity on a date and hour (notifications). */
    static Intent dateAndHourIntent(Context context, int yyyymmdd, int hour) {
        // With SINGLE_TOP, when this activity is already on top the intent reaches onNewIntent
        // instead of starting a new instance; the extras are then applied there.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_DATE, yyyymmdd);
        intent.putExtra(EXTRA_HOUR, hour);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Only forwards the application object's flag.
     */
    static boolean needsExtraGoogleSubscriptionLogging() {
        return UnivApplication.application.extraSubscriptionLoggingRequested();
    }

    /**
     * Each message goes both to the debug log and to the state's audio-visibility log.
     */
    static void logPlayButton(String message) {
        logDebug(message);
        ZensanexState.state.logAudioVisibility(message);
    }

    // ---- lifecycle ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Metrics and the drawing context are set up before any view exists, because buildViews
        // and the container depend on them.
        super.onCreate(savedInstanceState);
        Utilities.Metrics.setMetricsFromActivity(this);
        ZensanexDrawingContext.init(this);
        ZensanexState.state.connectToActivity(this);

        Utilities.delegate.onCreated(this);
        Commerce.commerce.onActivityCreated(this);

        // Each stored string is applied only when present, so on a first run Univ keeps its
        // defaults.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        String s = p.getString(ZensanexSettings.KEY_USER_SELECTIONS, null);
        if (s != null) Univ.setUserSelections(s);
        s = p.getString(ZensanexSettings.KEY_SELECTABLE_CONTENT, null);
        if (s != null) Univ.setSelectableContent(s);
        s = p.getString(ZensanexSettings.KEY_CALENDAR_SETTINGS, null);
        if (s != null) Univ.setCalendarSettings(s);
        ZensanexState.state.loadPreferences();

        // The intent's date and hour are applied before buildViews, so the first container.rebuild
        // already shows the requested page.
        UnivApplication.application.processIntent(getIntent());
        applyDateAndHour(getIntent());

        buildViews(p);
        startObserving(p);
        ZensanexState.state.musicContentUpdate.set();
        // The connection is asynchronous; player buttons that need mediaController depend on it
        // having completed.
        connectToPlayer();
        ActivityTimer.timer.setMainActivity(this);
    }

    private void buildViews(SharedPreferences p) {
        // The root frame carries R.id.webFrame so that addToFrame can place fragments over the
        // whole screen, above the content.
        rootFrame = new FrameLayout(this);
        rootFrame.setId(R.id.webFrame);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        ThinTopBar thinTopBar = new ThinTopBar(this);
        // The top bar has a fixed height, and the stripes get height 0 with weight 1, so they fill
        // all remaining vertical space.
        content.addView(thinTopBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thinTopBar.height));

        ZensanexDisplaySettings ds = new ZensanexDisplaySettings().loadFromPreferences(this);
        // The web and page modes pick their own containers, and any other value gets the scroll
        // view. The mode is stored in viewMode for later comparison.
        switch (viewMode = ZensanexState.state.viewMode()) {
            case ZensanexState.VIEWMODE_WEB: container = new ZensanexWebView(this, this, ds); break;
            case ZensanexState.VIEWMODE_PAGE: container = new UnivPagesView(this, this, ds); break;
            default: container = new ZensanexScrollView(this, this, ds); break;
        }
        StripesLayout stripes = new StripesLayout(this);
        stripes.setView((View) container);
        content.addView(stripes, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        rootFrame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Both toolbars are added to the FrameLayout after the content, so they are drawn over it.
        mainToolbar = new MainToolbarView(this, this);
        rootFrame.addView(mainToolbar);
        bottomToolbarStack = new BottomToolbarStack(this, this);
        rootFrame.addView(bottomToolbarStack);
        setContentView(rootFrame);

        applyPinchZoomSetting();
        // Restores the ratio saved in onPause, defaulting to 0 (the top), before the first
        // rebuild.
        container.setScrollRatio(p.getFloat("Scroll Ratio", 0));
        container.rebuild();
    }

    private void applyPinchZoomSetting() {
        // Replacing or clearing the detector is how a change to the suppress setting takes effect
        // while running.
        scaleGestureDetector = ZensanexState.state.suppressingPinchZoom() ? null
                : new ScaleGestureDetector(this, new PinchListener());
    }

    /** Pinch zoom: scales the font size, kept in the preferences. */
    private class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Reads the current size fresh on each step and snaps the scaled value with
            // nearestSizeIn72nds. Returning false when it snaps back to the same size lets the
            // detector keep accumulating the scale factor until the change is big enough to reach
            // another size.
            ZensanexDisplaySettings ds = new ZensanexDisplaySettings().loadFromPreferences(MainActivity.this);
            float size = TextSizes.nearestSizeIn72nds(ds.getFontSize72() * detector.getScaleFactor());
            if (size == ds.getFontSize72()) return false;
            ZensanexDisplaySettings.saveFontSize72ToPreferences(MainActivity.this, size);
            return true;
        }
    }

    /**
     * Fired by ZensanexState itself and by each object from observed(); reloads preferences and
     * rebuilds the page.
     */
    private final Observer redisplay = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (o == ZensanexState.state.bookStatuses) { // loadPreferences reads them back from the preferences
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                ZensanexState.state.bookStatuses.saveToPreferences(editor);
                editor.apply();
            }
            ZensanexState.state.loadPreferences();
            if (o == ZensanexState.state.hour) container.setScrollRatio(0); // a new hour opens at its top: Hour.set keeps "Scroll Ratio" 0
            // Marks Univ's content stale first, so rebuild regenerates the page instead of
            // redrawing the old one.
            Univ.setNeedsRebuilding();
            rebuild();
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences p, String key) {
            // A null key comes when the preferences are cleared; nothing is done then.
            if (key == null) return;
            // Alarm keys are handled before the filter below, so alarms are reset even for keys
            // that the filter then drops.
            if (key.equals(ZensanexState.KEY_MOMENTS)) MomentReceiver.setAlarms(MainActivity.this, ZensanexState.moments(MainActivity.this));
            if (key.startsWith("HourAlert-")) HourAlertReceiver.setAlarms(MainActivity.this, false);
            // Keys owned by other components, or not affecting display, stop here without touching
            // the container.
            if (ZensanexSettings.KeyDoesNotAffectDisplay(key) || ZensanexState.ownsPreferencesKey(key)
                    || Commerce.ownsPreferencesKey(key) || DaytimeSettingsFragment.ownsPreferencesKey(key)
                    || UpdateCheck.ownsPreferencesKey(key))
                return;
            // Each special key returns after its own handling, so only the remaining keys reach
            // the display-settings update at the end.
            if (key.equals("Activity Timer")) { ActivityTimer.timer.preferenceChanged(p); return; }
            if (key.equals(ZensanexSettings.KEY_OFFER_PODCASTS)) { Univ.setOfferPodcasts(ZensanexState.state.offerPodcasts()); rebuild(); return; }
            if (key.equals(ZensanexSettings.KEY_SUPPRESSING_PINCH_ZOOM)) {
                applyPinchZoomSetting();
                return;
            }
            if (key.equals("Page Mode") || key.equals("Blind Mode")) {
                // recreate runs onCreate again, and buildViews then creates the container type for
                // the new mode.
                if (ZensanexState.state.viewMode() != viewMode) recreate(); // not when opening Settings writes the defaults
                return;
            }
            // Any other key reloads all display settings into the container; a full rebuild
            // follows only for wide margins or web mode.
            container.setDisplaySettings(new ZensanexDisplaySettings().loadFromPreferences(MainActivity.this));
            if (key.equals(ZensanexSettings.KEY_WIDE_MARGINS) || viewMode == ZensanexState.VIEWMODE_WEB) rebuild(); // the margin is read at layout; the web view shows its settings when it loads the page
        }
    };

    /**
     * The observables watched by redisplay besides the state itself; startObserving and onDestroy
     * both use this list, so additions and deletions stay matched.
     */
    private Observable[] observed() {
        ZensanexState s = ZensanexState.state;
        return new Observable[] { s.hour, s.dateAndCommon, s.doubleEndedBrightness, s.localCalendar, s.calendarSettingsCoordinator };
    }

    private final BroadcastReceiver dateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra becomes 0.
            ZensanexState.state.dateAndCommon.set(intent.getIntExtra("Date", 0), intent.getIntExtra("Common", 0));
        }
    };

    private final BroadcastReceiver rebuildReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The only other action this receiver is registered for is the DaytimeSettingsFragment
            // name, which saves the calendar settings before rebuilding.
            if (ILLUSTRATIONS_UPDATE.equals(intent.getAction())) Univ.resetIllustrationIndex();
            else saveCalendarSettings();
            Univ.setNeedsRebuilding();
            rebuild();
        }
    };

    private void startObserving(SharedPreferences p) {
        ZensanexState.state.addObserver(redisplay);
        for (Observable o : observed()) o.addObserver(redisplay);
        p.registerOnSharedPreferenceChangeListener(preferenceListener);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(dateReceiver, new IntentFilter(DATE_SELECTOR));
        // The same receiver is registered under two filters; the single unregisterReceiver in
        // onDestroy removes both registrations.
        lbm.registerReceiver(rebuildReceiver, new IntentFilter(DaytimeSettingsFragment.class.getCanonicalName()));
        lbm.registerReceiver(rebuildReceiver, new IntentFilter(ILLUSTRATIONS_UPDATE));
    }

    private void applyDateAndHour(Intent intent) {
        if (intent == null) return;
        // -1 and 0 are the "absent" markers. Hour 0 is a real hour, so it is tested with >= 0; for
        // example hour extra 0 still calls hour.set(0), while date 0 is skipped.
        int hour = intent.getIntExtra(EXTRA_HOUR, -1);
        int date = intent.getIntExtra(EXTRA_DATE, 0);
        if (hour >= 0) ZensanexState.state.hour.set(hour);
        if (date != 0) ZensanexState.state.dateAndCommon.set(date, 0);
        intent.removeExtra(EXTRA_HOUR); // applied once: a recreate keeps the intent
        intent.removeExtra(EXTRA_DATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent and a later recreate see the newest one.
        setIntent(intent);
        UnivApplication.application.processIntent(intent);
        applyDateAndHour(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the review request is posted, so the request can see the activity as in
        // front.
        paused = false;
        Utilities.delegate.onResumed(this);
        Commerce.commerce.onActivityResumed(this);
        ZensanexState.state.adjustOnResumption();
        Univ.NoteUsedToday();
        UnivApplication.application.saveRecencyData();
        // The review check runs 2000 ms later, and ReviewRequest checks paused again at that
        // point.
        handler.postDelayed(new ReviewRequest(this, this), 2000);
        PodcastDownloads.downloads.updateIfAppropriate(this);
        IllustrationDownloads.downloads.updateIfAppropriate(this);
        ZensanexState.state.afterConstruction();
    }

    /** Asks for a review a little after resuming, if the app is still in front and idle. */
    private static class ReviewRequest implements Runnable {
        /**
         * Two references to the same activity, one used for state checks and one passed to
         * requestAppReview.
         */
        final MainActivity main;
        final Activity activity;

        ReviewRequest(MainActivity mainActivity, Activity activity) {
            this.main = mainActivity;
            this.activity = activity;
        }

        public void run() {
            // Runs later, so the activity may be paused by then; the review prompt is only requested
            // while it is in the foreground and the player state is NIL.
            if (!this.main.paused) {
                if (UnivApplication.isZensanexOrUpgrade()) {
                    if (Univ.ShouldAskForReview()) {
                        if (ZensanexState.state.playerState.state == ZensanexState.PlayerState.NIL) {
                            UnivApplication.application.requestAppReview(this.activity);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Set first, so a ReviewRequest that fires from now on skips the prompt; closeMenu runs
        // before saving so toolbarVisibility gets its menuDisappeared.
        paused = true;
        closeMenu();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Saves the position as a ratio, which buildViews restores through setScrollRatio.
        editor.putFloat("Scroll Ratio", container.getCurrentScrollRatio());
        editor.putString(ZensanexSettings.KEY_USER_SELECTIONS, Univ.getUserSelections());
        editor.putString(ZensanexSettings.KEY_SELECTABLE_CONTENT, Univ.getSelectableContent());
        editor.apply();
        // Saves both the preferences-backed state and recency data on every pause, not only on
        // destroy.
        ZensanexState.state.save();
        UnivApplication.application.saveRecencyData();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate: the delegate and commerce hooks, then every observer, listener and
        // receiver added in startObserving.
        Utilities.delegate.onDestroyed(this);
        Commerce.commerce.onActivityDestroyed(this);
        ZensanexState.stopObservers(rootFrame);
        ZensanexState.state.deleteObserver(redisplay);
        for (Observable o : observed()) o.deleteObserver(redisplay);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(dateReceiver);
        lbm.unregisterReceiver(rebuildReceiver);
        // The controller exists only if the connection completed, so its callback is unregistered
        // only in that case.
        if (mediaController != null) mediaController.unregisterCallback(controllerCallback);
        mediaBrowser.disconnect();
        // Clears the static field so it no longer points to a detector built for this activity.
        scaleGestureDetector = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the delegate after the framework has seen them.
        Utilities.delegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key interaction restarts the activity timer's count.
        ActivityTimer.timer.activity();
    }

    void rebuild() {
        container.rebuild();
    }

    private void saveCalendarSettings() {
        // apply() writes asynchronously; the value is also kept in Univ.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(ZensanexSettings.KEY_CALENDAR_SETTINGS, Univ.getCalendarSettings()).apply();
    }

    /**
     * The fragment is added over R.id.webFrame and pushed on the back stack under its label, so
     * Back removes it.
     */
    private void addToFrame(android.app.Fragment fragment, String label) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(label);
        transaction.add(R.id.webFrame, fragment);
        transaction.commit();
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is the app name as built, and its text is the plain string given.
        clipboard.setPrimaryClip(ClipData.newPlainText(UnivApplication.APPNAME_AS_BUILT, text));
    }

    private void view(String url) {
        // Opens the URL in whichever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // ---- main toolbar ----

    void onDateButton(View button) {
        // The calendar dialog opens on the current date and its common value, both passed as
        // arguments.
        CalendarDialogFragment f = new CalendarDialogFragment();
        Bundle args = new Bundle();
        args.putInt("Date", ZensanexState.state.dateAndCommon.yyyymmdd);
        args.putInt("Common", ZensanexState.state.dateAndCommon.common);
        f.setArguments(args);
        addToFrame(f, "Calendar");
    }

    void onSettingsButton(View button) { ZensanexSettings.show(this); }

    void onFontsButton(View button) { TextSize.show(this, false); }

    void onSearchButton(View button) { }

    void performAboutZensanex(View button) { AboutZensanex.show(this); }

    void performAboutThisPage(View button) { AboutThisPage.show(this, Univ.pageNameForAbout()); }

    void performDailyBooks(View button) { addToFrame(new BkCatalogueDlgFragment(), "Daily Books"); }

    void performManageSubscriptions(View button) { Commerce.commerce.performManageSubscriptions(this); }

    void performContactUs(View button) {
        view(UnivApplication.http__() + "www.liturgy-publisher.example/contact.htm");
    }

    void performVideoInstructions(View button) {
        view(UnivApplication.http__() + "www.liturgy-publisher.example/videos.htm");
    }

    void performTwitter(View button) {
        // Shares a plain-text link through the system chooser titled "Share".
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, UnivApplication.http__() + "www.liturgy-publisher.example/");
        startActivity(Intent.createChooser(send, "Share"));
    }

    /**
     * Copies the whole page as plain text, with no hour section (HOUR_NOTHING).
     */
    void performCopyPage(View button) { copyToClipboard(Univ.plainText(Univ.HOUR_NOTHING, false)); }

    // ---- player toolbar and the media connection ----

    void onPlayButton(View button, int album) {
        // When playback is paused and a controller exists, the loaded queue just resumes; no new
        // collection is built.
        if (ZensanexState.state.playerState.state == ZensanexState.PlayerState.PAUSED && mediaController != null) {
            mediaController.getTransportControls().play();
            return;
        }
        // Album 0 means the default, which underlyingAlbumID(0) resolves to a real album.
        if (album == 0) album = UnivAudio.underlyingAlbumID(0);
        logPlayButton("Play album " + album);
        final int date = ZensanexState.state.dateAndCommon.yyyymmdd;
        // The purchase screen appears only when both checks fail: the album cannot be played on
        // this date and no free trial covers it.
        if (!UnivAudio.albumCanBePlayed(album, date) && !ZensanexState.state.canPlayTodayBecauseOfFreeTrial(album)) {
            AboutPurchases.show(getFragmentManager(), album);
            return;
        }
        // The last-played time is recorded at the current hour before either playback path.
        SoupManager.manager().noteTimeAlbumWasLastPlayed(album, ZensanexState.state.hour.hour);
        // Albums not served from soup play at once; others first go through SoupOnDemand, and
        // playAlbum runs only when its result is OK.
        if (!UnivAudio.shouldPlayAlbumFromSoup(album)) {
            playAlbum(album);
            return;
        }
        // A final copy of album for the anonymous callback.
        final int soupAlbum = album;
        new SoupOnDemand(this, album, true, button).launch(new SoupOnDemand.CallbackFor<MainActivity>(this) {
            @Override
            void call(MainActivity main, SoupOnDemand.Result result) {
                if (result == SoupOnDemand.Result.OK) main.playAlbum(soupAlbum);
            }
            @Override
            void onIndexReceived(MainActivity main) { }
        });
    }

    private void playAlbum(int album) {
        // The results are chained with &&, so after the first failure the remaining
        // addFromAlbumIdentifier calls are skipped. completeInitialisation receives the combined
        // result and may return a message.
        UnivAudio.TrackCollection tc = new UnivAudio.TrackCollection();
        boolean ok = tc.init();
        tc.setAlbumIdentifierNowPlaying(album);
        for (int a : UnivAudio.albumIdentifiersForAlbum(album, true))
            ok = ok && tc.addFromAlbumIdentifier(a);
        String error = tc.completeInitialisation(ok);
        // On failure only the new collection is released, and the one previously in
        // trackCollection stays current.
        if (error != null || !ok) {
            tc.unuse();
            new AlertDialog.Builder(this).setMessage(error != null ? error : "The audio could not be prepared.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        // The old collection loses the field's reference. The use() taken on the new one is the
        // one released by onReceiveResult in playAndUnuseTrackCollection.
        if (trackCollection != null) trackCollection.unuse();
        trackCollection = tc;
        tc.use();
        playAndUnuseTrackCollection();
    }

    void playAndUnuseTrackCollection() {
        // The collection crosses the Bundle as an int handle, which the result callback frees
        // whatever the result code.
        final int handle = UnivAudio.TrackCollection.makeHandle(trackCollection);
        // Captured now, so the right collection is released even if trackCollection is replaced
        // before the result arrives.
        final UnivAudio.TrackCollection tc = trackCollection;
        // STARTING is shown until the load result or the session's playback state says otherwise.
        ZensanexState.state.playerState.setState(ZensanexState.PlayerState.STARTING);
        Bundle extras = new Bundle();
        extras.putInt(AudioPlaybackService.LOAD_COMMAND_TRACKCOLLECTION, handle);
        mediaController.sendCommand(AudioPlaybackService.LOAD_COMMAND, extras, new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Result code 0 means the service loaded the collection, so play starts; any other
                // code returns the player to NIL.
                if (resultCode == 0) mediaController.getTransportControls().play();
                else ZensanexState.state.playerState.setState(ZensanexState.PlayerState.NIL);
                UnivAudio.TrackCollection.freeHandle(handle);
                tc.unuse();
            }
        });
    }

    void onPauseButton(View button) { mediaController.getTransportControls().pause(); }

    void onStopButton(View button) { mediaController.getTransportControls().stop(); }

    void onSkipForwardButton(View button) { mediaController.getTransportControls().skipToNext(); }

    void onListTracksButton(View button) {
        // Nothing can be listed until playAlbum has prepared a collection.
        if (trackCollection == null) return;
        closeMenu();
        // The reference held while the list is open; TrackMenuDismissListener releases it.
        trackCollection.use();
        HeaderDetailMenuAdapter adapter = new HeaderDetailMenuAdapter(this, new int[] { 0 }, new int[] { -1 }, null,
                trackCollection.asMenuEntries());
        showPopup(adapter, new TrackMenuClickListener(this), new TrackMenuDismissListener(this), button);
    }

    /** Plays the one track chosen from the track list. */
    private static class TrackMenuClickListener implements AdapterView.OnItemClickListener {
        final MainActivity main;

        TrackMenuClickListener(MainActivity mainActivity) {
            this.main = mainActivity;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Count trace for a choice: +1 when the list opens, +1 here, −1 when closeMenu
            // dismisses the popup and the dismiss listener runs, −1 in the load result. That nets
            // to zero around the field's own reference.
            this.main.trackCollection.use();
            this.main.closeMenu();
            this.main.trackCollection.pruneToSingleTrack(position);
            this.main.playAndUnuseTrackCollection();
        }
    }

    /** Closes the track list when it is dismissed without a choice. */
    private static class TrackMenuDismissListener implements PopupWindow.OnDismissListener {
        final MainActivity main;

        TrackMenuDismissListener(MainActivity mainActivity) {
            this.main = mainActivity;
        }

        public void onDismiss() {
            // Cleared first, so the closeMenu call below finds no popup to dismiss again.
            this.main.blueArrowPopup = null;
            MainActivity.logPlayButton("User cancelled track selection.");
            this.main.closeMenu();
            // This runs on every dismissal, including the one closeMenu causes after a track is
            // chosen, and releases the use() from onListTracksButton.
            this.main.trackCollection.unuse();
        }
    }

    private void showPopup(HeaderDetailMenuAdapter adapter, AdapterView.OnItemClickListener click,
                           PopupWindow.OnDismissListener dismiss, int x, int y) {
        // x and y are relative to rootFrame, the popup's anchor.
        ListPopupWindowAtPoint popup = new ListPopupWindowAtPoint(rootFrame);
        popup.setAdapter(adapter);
        // The popup is as wide as its widest entry.
        popup.setContentWidth(Utilities.maxWidth(adapter));
        popup.setModal(true);
        popup.setOnItemClickListener(click);
        popup.setOnDismissListener(dismiss);
        // Stored, and menuAppeared reported, before showing, so closeMenu can undo both once the
        // popup is up.
        blueArrowPopup = popup;
        menuShowing = true;
        ZensanexState.state.toolbarVisibility.menuAppeared();
        popup.showAt(x, y);
    }

    private void showPopup(HeaderDetailMenuAdapter adapter, AdapterView.OnItemClickListener click,
                           PopupWindow.OnDismissListener dismiss, View near) {
        // Converts window coordinates to rootFrame coordinates. For example, a button at (300,
        // 1800) with rootFrame at (0, 63) opens the popup at (300, 1737).
        int[] at = new int[2], root = new int[2];
        near.getLocationInWindow(at);
        rootFrame.getLocationInWindow(root);
        showPopup(adapter, click, dismiss, at[0] - root[0], at[1] - root[1]);
    }

    /** Re-entrant: dismissing the popup calls it again through the dismiss listener. */
    void closeMenu() {
        // The field is cleared before dismiss because the dismiss listener calls closeMenu again;
        // that second call finds no popup and menuShowing false, so it does nothing.
        ListPopupWindowAtPoint popup = blueArrowPopup;
        blueArrowPopup = null;
        if (menuShowing) {
            menuShowing = false;
            ZensanexState.state.toolbarVisibility.menuDisappeared();
        }
        if (popup != null) popup.dismiss();
    }

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) return;
            ZensanexState.PlayerState playerState = ZensanexState.state.playerState;
            Bundle extras = state.getExtras();
            if (extras != null) {
                // When extras are present they carry the track count, the track number and the
                // line, with line -1 when there is none.
                playerState.trackCount = extras.getInt(AudioPlaybackService.NUMBER_OF_TRACKS, 0);
                playerState.setTrackNumber(extras.getInt(AudioPlaybackService.TRACK_NUMBER, 0));
                int line = extras.getInt(AudioPlaybackService.LINE_NUMBER, -1);
                int[] item = UnivAudio.setLineNumberInClip(0, extras.getLong(AudioPlaybackService.MUSIC_IDENTIFIER) << 32 | line, false);
                // The first clip item becomes the highlight only when line >= 0 and the lookup
                // returned something; otherwise -1 clears it. The view then scrolls to it.
                container.setHighlightedItemInChild(line >= 0 && item.length > 0 ? item[0] : -1);
                container.scrollToHighlight();
            }
            // Playing and paused map directly, buffering shows as STARTING, and every other
            // session state means NIL. Only then is a non-empty error log shown.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING: playerState.setState(ZensanexState.PlayerState.PLAYING); break;
                case PlaybackStateCompat.STATE_PAUSED: playerState.setState(ZensanexState.PlayerState.PAUSED); break;
                case PlaybackStateCompat.STATE_BUFFERING: playerState.setState(ZensanexState.PlayerState.STARTING); break;
                default:
                    playerState.setState(ZensanexState.PlayerState.NIL);
                    if (AudioPlaybackService.errorLog.length() != 0) new AudioErrorLogReport(MainActivity.this).run();
            }
        }
    };

    /**
     * Shows the audio error log once playback has ended with one.
     */
    private static class AudioErrorLogReport implements Runnable {
        final MainActivity main;

        AudioErrorLogReport(MainActivity mainActivity) {
            this.main = mainActivity;
        }

        public void run() {
            // The dialog runs on the UI thread, directly if already there, else posted to it.
            this.main.runOnUiThread(new AudioErrorLogDialog(this, this.main, AudioPlaybackService.errorLog));
        }
    }

    private static class AudioErrorLogDialog implements Runnable {
        final AudioErrorLogReport report;
        final MainActivity main;
        final String errorLog;

        AudioErrorLogDialog(AudioErrorLogReport report, MainActivity mainActivity, String errorLog) {
            this.report = report;
            this.main = mainActivity;
            this.errorLog = errorLog;
        }

        public void run() {
            // Cancelable, so Back closes the log as well as the Close button.
            new AlertDialog.Builder(this.main).setMessage(this.errorLog).setTitle("Audio error log").setCancelable(true)
                    .setPositiveButton("Close", new ErrorLogCloseListener(this)).create().show();
        }
    }

    private static class ErrorLogCloseListener implements DialogInterface.OnClickListener {
        final AudioErrorLogDialog errorLogDialog;

        ErrorLogCloseListener(AudioErrorLogDialog errorLogDialog) {
            this.errorLogDialog = errorLogDialog;
        }

        public void onClick(DialogInterface dialog, int which) {
        }
    }

    private void connectToPlayer() {
        // connect() is asynchronous; the controller is created, and the callback registered, only
        // in onConnected.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, AudioPlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        mediaController = new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken());
                        mediaController.registerCallback(controllerCallback);
                    }
                }, null);
        mediaBrowser.connect();
    }

    // ---- PageCallbacks ----

    @Override
    public void onSingleClick() { ZensanexState.state.toolbarVisibility.toggle(); }

    @Override
    public void onDoubleClick() { }

    @Override
    public void tappedTip(final int item, final int tip) {
        // Re-posts itself to the UI thread with the same arguments and returns, so the body below
        // runs only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { // from the WebView's JavaScript thread
            runOnUiThread(new Runnable() { @Override public void run() { tappedTip(item, tip); } });
            return;
        }
        // Every tap marks the tip shown, and each branch acts on it; the page is then rebuilt so
        // the tip's display updates.
        Univ.tipHasBeenShown(tip);
        switch (tip) {
            case Univ.EnterRegistrationCodeTip:
                new RegistrationCodeEntry().enterRegistrationCode(this, this);
                break;
            case Univ.UpdateAvailableTip:
                view(UpdateCheck.UpdatePageURL());
                break;
            case Univ.AudioAdvertisementTip:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("Advertised audio", true).apply();
                break;
            case Univ.FreeAudioTrialTip:
                ZensanexState.state.suppressFreeTrialAdvertisement(true);
                break;
            case Univ.PodcastLinkTip:
                view(Univ.currentPodcastURL());
                Univ.dimCurrentPodcastEpisode();
                break;
        }
        Univ.setNeedsRebuilding();
        rebuild();
    }

    @Override
    public void openBlueArrowMenuW(final BlueMenuData d, int x, int y, int scrollY) {
        // Daytime content opens its settings fragment instead of a menu.
        if (d.selectableContent() == Univ.CONTENT_DAYTIME) {
            DaytimeSettingsFragment.show(this);
            return;
        }
        // When no menu is needed, advanceMenu moves straight to the next choice and the page is
        // rebuilt.
        if (!d.shouldShowMenu()) {
            d.advanceMenu();
            Univ.setNeedsRebuilding();
            rebuild();
            return;
        }
        closeMenu();
        final HeaderDetailMenuAdapter adapter = new HeaderDetailMenuAdapter(this, d.getMenuCount(),
                d.getMenuSelection(), d.menuItems(), d.menuEntries());
        // x and y come in window coordinates and are shifted into rootFrame coordinates for the
        // popup.
        int[] root = new int[2];
        rootFrame.getLocationInWindow(root);
        showPopup(adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, id 1999 gives 2000 % 1000 == 0, so the tap is ignored and the popup
                // stays open, while id 1002 gives 1003 and is taken as a selection.
                if ((id + 1) % 1000 == 0) return; // a header row (option -1)
                closeMenu();
                // The row id itself, cast to int, is passed as the selection.
                d.setMenuSelection((int) id);
                Univ.setNeedsRebuilding();
                rebuild();
            }
        }, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() { closeMenu(); }
        }, x - root[0], y - root[1]);
    }

    @Override
    public void openCopyMenuW(final Rect r) {
        // A null rectangle closes any open menu and shows nothing.
        if (r == null) {
            closeMenu();
            return;
        }
        int[] root = new int[2];
        rootFrame.getLocationInWindow(root);
        openCopyMenuW(r.left - root[0], r.bottom - root[1], 1); // below the selection, in the root frame
    }

    @Override
    public void openCopyMenuW(int x, int y, int count) {
        closeMenu();
        HeaderDetailMenuAdapter adapter = new HeaderDetailMenuAdapter(this, new int[] { 0 }, new int[] { -1 }, null,
                new String[] { "Copy" });
        showPopup(adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeMenu();
                // The range is read when "Copy" is tapped, not when the menu opened; a null range
                // copies nothing.
                Text8.Range range = ZensanexState.state.selectedRange.get();
                if (range != null) copyToClipboard(Univ.plainText(range));
            }
        }, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() { closeMenu(); }
        }, x, y);
    }

    @Override
    public void openMenuForSelectableContentAtXY(final int which, final int top, final int bottom, final int scrollY) {
        // Hops to the UI thread before touching views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int[] at = new int[2]; // bottom is in CSS pixels of the web view
                ((View) container).getLocationInWindow(at);
                // bottom is scaled by density: at density 2.625, bottom 100 gives round(262.5) =
                // 263 px added to the container's window y.
                openBlueArrowMenuW(new TextBlueMenuData(which), at[0],
                        at[1] + Math.round(bottom * getResources().getDisplayMetrics().density), scrollY);
            }
        });
    }

    @Override
    public void enterRegistrationCodeFromJavascript() {
        // Runs on the UI thread, because the registration entry shows a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() { new RegistrationCodeEntry().enterRegistrationCode(MainActivity.this, MainActivity.this); }
        });
    }

    @Override
    public void startZensanexFromJavascript() { UnivApplication.application.startZensanex(); }

    @Override
    public void startMonthlySubscriptionFromJavascript() { Commerce.commerce.startTextSubscriptionPurchase(this); }

    @Override
    public void presentDialogFragment(DialogFragment fragment, String label) { addToFrame(fragment, label); }

    // ---- SubscriptionListener (no subscriptions in this flavour: never called) ----

    @Override
    public void receiveSubscriptionUserID(String userID) { }

    @Override
    public void receiveSubscriptionEndDate(int endDate) {
        // Stores the end date in the state's expiry-date holder.
        ZensanexState.state.monthlyTextSubscriptionExpiryDate.set(endDate);
    }

    @Override
    public void receiveSubscriptionMonthlyPrice(String monthlyPrice) {
        ZensanexState.state.monthlyTextSubscriptionPrice.set(monthlyPrice);
        // The price is kept both in the state and in Univ.
        Univ.setMonthlySubscriptionPrice(monthlyPrice);
    }

    /**
     * Univ stores the availability flag as 1 or 0.
     */
    @Override
    public void zensanexIsAvailable(boolean available) { Univ.set(Univ.ZENSANEX_AVAILABLE, available ? 1 : 0); }

    @Override
    public void noNewSubscriptionData() { }
}
