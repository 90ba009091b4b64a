/*
 * Builds the playback toolbar pinned to the bottom of its stack: play, pause, stop, skip and
 * list-tracks image buttons laid out left to right, each forwarding clicks to MainActivity while
 * enabled. It observes four shared ZensanexState objects, and every notification goes through
 * update, which recomputes which buttons are enabled and whether the toolbar is shown at once,
 * faded in or faded out. The containing BottomToolbarStack is shown or hidden along with the
 * toolbar. Observers are registered in the constructor and must be removed with stopObserving when
 * the view is discarded.
 */
package com.zensanex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Observable;

public class BottomToolbarView extends ToolbarBaseView implements ZensanexState.StoppableObserver {
    private final MainActivity mainActivity;
    /**
     * Stack whose visibility and navigation bar this toolbar switches; the toolbar's own alpha is
     * animated separately from it.
     */
    private final BottomToolbarStack containingStack;
    /**
     * Last bottom-bar visibility seen in update, kept only so that a log line is written when it
     * changes.
     */
    private boolean lastToolbarVisibility = false;
    /**
     * Last player state seen in update, starting at -1 before any notification; used only to log
     * changes.
     */
    private int lastPlayerState = -1;
    /**
     * Static, so shared by every instance: the mask and requested visibility last logged by
     * updateToolbarVisibility, used to log only when either changes.
     */
    private static int lastRequiredVisibility = -1;
    private static boolean lastVisible = false;

    private ToolbarImageButton
        btnPlay,
        btnPause,
        btnStop,
        btnSkipForward,
        btnListTracks
    ;
    /**
     * Set from the album list on each MusicContentUpdate; it supplies mask value 1 in
     * updateButtonVisibility.
     */
    private boolean
        musicIsAvailable = false;

    /**
     * Starts playback from code; unlike the click listener, it does not check whether btnPlay is
     * enabled.
     */
    public final void pressPlayButton() {
        mainActivity.onPlayButton(btnPlay, 0);
    }

    public BottomToolbarView(MainActivity mainActivity, Context context, BottomToolbarStack parent) {
        super(context);
        containingStack = parent;
        this.mainActivity = mainActivity;
        // Each of these four registrations is undone in stopObserving, so both places must list
        // the same observables.
        ZensanexState.state.doubleEndedBrightness.addObserver(this);
        ZensanexState.state.playerState.addObserver(this);
        ZensanexState.state.musicContentUpdate.addObserver(this);
        ZensanexState.state.toolbarVisibility.addObserver(this);
        // buttonNumbered returns null after the last button
        for(int buttonID = 1; ; ++buttonID) {
            ToolbarImageButton ibutton = buttonNumbered(buttonID);
            if (ibutton == null) {
                break;
            }
            // Every button is centred vertically; the switch then chains horizontal placement by
            // id, so each id must be set before layout resolves the RIGHT_OF rules.
            RelativeLayout.LayoutParams ibuttonLayout = layoutOfButton(ibutton);
            ibuttonLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            switch(buttonID) {
                case 1:
                    btnPlay = ibutton;
                    // Button 1 anchors the chain at the parent's left edge, and buttons 2 to 5
                    // each sit RIGHT_OF the previous id.
                    ibuttonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    ibuttonLayout.leftMargin = Utilities.metric(this, 0);
                    ibutton.setId(R.id.button1);
                    ibutton.setLayoutParams(ibuttonLayout);
                    addView(ibutton);
                    break;
                case 2:
                    btnPause = ibutton;
                    ibuttonLayout.addRule(RelativeLayout.RIGHT_OF, R.id.button1);
                    ibuttonLayout.leftMargin = Utilities.metric(this, 5);
                    ibutton.setId(R.id.button2);
                    ibutton.setLayoutParams(ibuttonLayout);
                    addView(ibutton);
                    break;
                case 3:
                    btnStop = ibutton;
                    ibuttonLayout.addRule(RelativeLayout.RIGHT_OF, R.id.button2);
                    ibuttonLayout.leftMargin = Utilities.metric(this, 5);
                    ibutton.setId(R.id.button3);
                    ibutton.setLayoutParams(ibuttonLayout);
                    addView(ibutton);
                    break;
                case 4:
                    btnSkipForward = ibutton;
                    ibuttonLayout.addRule(RelativeLayout.RIGHT_OF, R.id.button3);
                    // Skip gets a wider gap than its neighbours: the usual metric-5 spacing plus
                    // the metric-3 amount.
                    ibuttonLayout.leftMargin = Utilities.metric(this, 5) + Utilities.metric(this, 3);
                    ibutton.setId(R.id.button4);
                    ibutton.setLayoutParams(ibuttonLayout);
                    addView(ibutton);
                    break;
                case 5:
                    btnListTracks = ibutton;
                    ibuttonLayout.addRule(RelativeLayout.RIGHT_OF, R.id.button4);
                    ibuttonLayout.leftMargin = Utilities.metric(this, 5);
                    ibutton.setId(R.id.button5);
                    ibutton.setLayoutParams(ibuttonLayout);
                    addView(ibutton);
                    break;
                case 7:
                    ibuttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    ibuttonLayout.rightMargin = Utilities.metric(this, 1);
                    ibutton.setId(R.id.button7);
                    ibutton.setLayoutParams(ibuttonLayout);
                    addView(ibutton);
                    break;
                case 6:
                    ibuttonLayout.addRule(RelativeLayout.LEFT_OF, R.id.button7);
                    ibuttonLayout.rightMargin = Utilities.metric(this, 5);
                    ibutton.setId(R.id.button6);
                    ibutton.setLayoutParams(ibuttonLayout);
                    addView(ibutton);
                    break;
                case 44:
                    ibuttonLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    ibutton.setId(R.id.button4);
                    ibutton.setLayoutParams(ibuttonLayout);
                    addView(ibutton);
                    break;
                case 55:
                    ibuttonLayout.addRule(RelativeLayout.LEFT_OF, R.id.button6);
                    ibuttonLayout.rightMargin = Utilities.metric(this, 5);
                    ibutton.setId(R.id.button5);
                    ibutton.setLayoutParams(ibuttonLayout);
                    addView(ibutton);
                    break;
            }
        }
        setToolbarColour();

        // The FrameLayout params with Gravity.BOTTOM pin the toolbar at full width to the bottom
        // of its FrameLayout parent.
        int toolbarHeight = Utilities.metric(this, 2);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight, Gravity.BOTTOM));
        // Sets the initial enabled state; it must come after the loop because
        // updateButtonVisibility dereferences all five button fields.
        updateButtonVisibility();
    }
    @SuppressWarnings("SameParameterValue")
    private static void logDebug(String message) {
        Log.d("BottomToolbarView", message);
    }

    void dummyFunction() { logDebug(null); }

    // Returns 0 when no music is available, 1 when music is available, 2 when playing or paused.
    private int updateButtonVisibility() {
        int buttonEnableMask = musicIsAvailable ? 1 : 0;
        boolean playingOrPaused;
        boolean play_enabled, pause_enabled, skip_enabled, list_enabled;
        // The mask starts at 1 or 0 from music availability, and PAUSED and PLAYING override it
        // with 2; any state other than the three listed keeps 0 or 1 and disables every button.
        switch (ZensanexState.state.playerState.state) {
            case ZensanexState.PlayerState.NIL:
                playingOrPaused = false;
                play_enabled = true;
                pause_enabled = false;
                break;
            case ZensanexState.PlayerState.PAUSED:
                buttonEnableMask = 2;
                playingOrPaused = true;
                play_enabled = true;
                pause_enabled = false;
                break;
            case ZensanexState.PlayerState.PLAYING:
                buttonEnableMask = 2;
                playingOrPaused = true;
                play_enabled = false;
                pause_enabled = true;
                break;
            default:
                playingOrPaused = false;
                play_enabled = false;
                pause_enabled = false;
                break;
        }
        // Example: PLAYING at trackNumber 3 of trackCount 5 enables both skip and list; at 5 of 5
        // skip is off; with a single track list is off. Neither can be enabled unless playing or
        // paused.
        skip_enabled = playingOrPaused && ZensanexState.state.playerState.trackNumber < ZensanexState.state.playerState.trackCount;
        list_enabled = playingOrPaused && ZensanexState.state.playerState.trackCount > 1;
        btnPlay.setEnabled(play_enabled);
        btnPause.setEnabled(pause_enabled);
        // Stop is enabled exactly when playing or paused.
        btnStop.setEnabled(playingOrPaused);
        btnSkipForward.setEnabled(skip_enabled);
        btnListTracks.setEnabled(list_enabled);
        return buttonEnableMask;
    }
    /**
     * Runs after every relevant state change and has three outcomes: mask 2 shows the toolbar at
     * once at full opacity; mask 0 or 1 with visibility requested fades it in; mask 0 or 1 without
     * the request fades it out.
     */
    private void updateToolbarVisibility() {
        int buttonEnableMask = updateButtonVisibility();
        // visibilityRequested is true only when the mask is above 0 and the bottom bar is wanted;
        // for example, mask 1 with the bar wanted gives true, while mask 0 gives false whatever
        // the bar setting.
        boolean notPlayingOrPaused = buttonEnableMask < 2,
                visibilityRequested = !(buttonEnableMask <= 0 || !ZensanexState.state.toolbarVisibility.isBottomBarVisible());
        // The navigation bar follows the requested bottom-bar visibility on every call, whatever
        // the mask.
        containingStack.setNavigationBarVisible(ZensanexState.state.toolbarVisibility.isBottomBarVisible());
        // Logs only when the mask or the requested visibility differs from the static last values.
        if (buttonEnableMask != lastRequiredVisibility || visibilityRequested != lastVisible) {
            lastRequiredVisibility = buttonEnableMask;
            lastVisible = visibilityRequested;
            ZensanexState.state.logAudioVisibility("BottomToolbarView::updateToolbarVisibility(" + buttonEnableMask + ")=" + visibilityRequested);
        }
        // Colour is refreshed on every visibility update, not only on brightness changes.
        setToolbarColour();
        if (notPlayingOrPaused) {
            if (!visibilityRequested) {
                // Fades to transparent over 500 ms; the stack itself is removed, if at all, only
                // once the fade ends.
                animate()
                        .setDuration(500)
                        .alpha(0.0F)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Conditions are checked again at the end of the fade, because
                                // state may have changed during the 500 ms: the stack goes GONE
                                // only if the recomputed mask is 1 and
                                // toolbarVisibility.isVisible() is false.
                                if    (        (updateButtonVisibility() == 1)
                                            && !ZensanexState.state.toolbarVisibility.isVisible()
                                                )
                                { containingStack.setVisibility(View.GONE); }
                            }
                        })
                ;
            } else {
                ViewPropertyAnimator showAnimationMover = animate();
                // Stops any fade still running so it cannot finish after this fade-in starts;
                // alpha is reset to 0 and the stack made visible first, so the fade-in starts from
                // transparent.
                showAnimationMover.cancel();
                setAlpha(0.0F);
                containingStack.setVisibility(View.VISIBLE);
                showAnimationMover
                        .setDuration(500)
                        .alpha(1.0F);
            }
        } else {
            // While playing or paused, the toolbar is shown immediately at full opacity, with no
            // animation.
            setAlpha(1.0F);
            containingStack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each factory below wraps one image with a listener that checks isEnabled again before
     * calling the matching MainActivity handler, so a click that reaches a disabled button
     * forwards nothing.
     */
    private ToolbarImageButton playButton() {
        final ToolbarImageButton b = buttonWithImage(R.drawable.ic_play_arrow_black_24dp);
        b.setContentDescription("Play");
        b.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (b.isEnabled()) {
                        mainActivity.onPlayButton(v, 0);
                    }
                }
            });
        return b;
    }
    private ToolbarImageButton pauseButton() {
        final ToolbarImageButton b = buttonWithImage(R.drawable.ic_pause_black_24dp);
        b.setContentDescription("Pause");
        b.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (b.isEnabled()) {
                        mainActivity.onPauseButton(v);
                    }
                }
            });
        return b;
    }
    private ToolbarImageButton stopButton() {
        final ToolbarImageButton b = buttonWithImage(R.drawable.ic_stop_black_24dp);
        b.setContentDescription("Stop");
        b.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (b.isEnabled()) {
                            mainActivity.onStopButton(v);
                        }
                    }
                });
        return b;
    }
    private ToolbarImageButton skipForwardButton() {
        final ToolbarImageButton b = buttonWithImage(R.drawable.ic_skip_next_black_24dp);
        b.setContentDescription("Skip");
        b.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (b.isEnabled()) {
                        mainActivity.onSkipForwardButton(v);
                    }
                }
            });
        return b;
    }
    private ToolbarImageButton listTracksButton() {
        final ToolbarImageButton b = buttonWithImage(R.drawable.ic_playlist_play_black_24dp);
        b.setContentDescription("List Tracks");
        b.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (b.isEnabled()) {
                        mainActivity.onListTracksButton(v);
                    }
                }
            });
        return b;
    }

    /**
     * Only numbers 1 to 5 produce buttons, so the constructor's loop stops when it asks for 6.
     */
    private ToolbarImageButton buttonNumbered(int n) {
        ToolbarImageButton ibutton;
        switch(n) {
            case 4:
                ibutton = skipForwardButton();
                break;
            case 5:
                ibutton = listTracksButton();
                break;
            case 2:
                ibutton = pauseButton();
                break;
            case 3:
                ibutton = stopButton();
                break;
            case 1:
                ibutton = playButton();
                break;
            default:
                ibutton = null;
                break;
        }
        return ibutton;
    }

    /**
     * Logs the view's screen rectangle as left, top, right, bottom: a view at (10, 20) that is 100
     * wide and 40 high logs (10,20,110,60).
     */
    @SuppressWarnings("SameParameterValue")
    private void reportPosition(String message, View view) {
        int[] l = new int[2];
        view.getLocationOnScreen(l);
        logDebug(
                message +
                    '(' + l[0] + ',' + l[1] +
                    ',' + (l[0] + view.getWidth()) +
                    ',' + (l[1] + view.getHeight()) +
                    ") " + view);
    }

    @Override protected void onLayout(boolean
                                          changed,
                                      int left, int top, int right, int
                                              bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Dispatches on the type of the notifying Observable. The toolbar-visibility check is a
     * separate if, outside the else-if chain below, and every branch that can change visibility
     * ends in updateToolbarVisibility.
     */
    @Override
    public void update(Observable o, Object arg) {

        if (o instanceof ZensanexState.ToolbarVisibility) {
            boolean visibilityRequested = ZensanexState.state.toolbarVisibility.isBottomBarVisible();
            // Only the log line is guarded by the change check; the visibility update runs on
            // every notification.
            if (visibilityRequested != lastToolbarVisibility) {
                lastToolbarVisibility = visibilityRequested;
                ZensanexState.state.logAudioVisibility("BottomToolbarView::onToolbarVisibility: " +
                        visibilityRequested);
            }
            updateToolbarVisibility();
        }
        // A brightness change only recolours the toolbar, without recomputing buttons or
        // visibility.
        if (o instanceof ZensanexState.Brightness) {
            setToolbarColour();
        } else if (o instanceof ZensanexState.MusicContentUpdate) {
            ArrayList<?> albums = UnivAudio.availableAlbumIdentifiers();
            ZensanexState.state.logAudioVisibility("BottomToolbarView::onMusicContentUpdate: albums=" + albums.toString());
            // Music counts as available when at least one album identifier is returned.
            musicIsAvailable = albums.size() > 0;
            updateToolbarVisibility();
        } else if (o instanceof ZensanexState.PlayerState) {
            int newValue = ZensanexState.state.playerState.state;
            if (newValue != lastPlayerState) {
                lastPlayerState = newValue;
                ZensanexState.state.logAudioVisibility("BottomToolbarView::onPlayerState: " +
                        ZensanexState.state.playerState.nameForLogging());
            }
            updateToolbarVisibility();
        }
    }

    @Override
    public void stopObserving() {
        // Runs the base class's cleanup first, then leaves the same four observables that the
        // constructor joined.
        super.stopObserving();
        ZensanexState.state.doubleEndedBrightness.deleteObserver(this);
        ZensanexState.state.playerState.deleteObserver(this);
        ZensanexState.state.musicContentUpdate.deleteObserver(this);
        ZensanexState.state.toolbarVisibility.deleteObserver(this);
    }
}
