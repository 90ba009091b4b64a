/*
 * Plays the tracks of a loaded UnivAudio.TrackCollection through one MediaPlayer inside a media
 * browser service, driven by a MediaSessionCompat whose callback handles Load and Skip custom
 * commands plus play, pause, stop and skip-to-next. A Load command takes a collection by integer
 * handle, holds it with use()/unuse(), and prepares track 1; each track is a byte range of a file
 * descriptor given by offset and length. Playing requests audio focus, activates the session,
 * publishes PLAYING state with a foreground media notification, and listens for noisy-output
 * broadcasts; completion advances to the next track or tears everything down in onTermination.
 * Playback states sent to the session carry extras with the 1-based track number, the track count
 * and the line at the current position, and while playing a timer checks every 200 ms, on the main
 * thread, whether that line changed. Player errors retry the same track up to a limit, and focus
 * changes pause and resume playback.
 */
package com.zensanex.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioPlaybackService extends MediaBrowserServiceCompat
		implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {

	/**
	 * Held while the API 34+ branch of getAudioFocus interprets the focus request result.
	 */
	final Object mFocusLock=new Object();

	// These indicate the state of the presentation that we present to the user
	private int playbackState=PlaybackStateCompat.STATE_NONE;

	private int currentTrackNumber; // 0-based index of the Track in the trackCollection
	/**
	 * Reused for every playback state report; keys are overwritten but never removed, so the
	 * identifier and flag entries keep their last values when a report skips them.
	 */
	private Bundle extrasBundle=new Bundle();

	// These are used for media session callbacks
	public static final String FLAGS="F";
	/**
	 * Custom command names handled in onCommand: Load expects an int handle under
	 * LOAD_COMMAND_TRACKCOLLECTION, Skip a 1-based track under TRACK_NUMBER.
	 */
	public static final String LOAD_COMMAND="Load";
	public static final String LOAD_COMMAND_TRACKCOLLECTION="TrackCollection";
	public static final String SKIP_COMMAND="Skip";
	/**
	 * Keys of the playback state extras built in reportMediaPlaybackState; TRACK_NUMBER is also
	 * read from Skip command extras.
	 */
	public static final String TRACK_NUMBER="i";
	public static final String NUMBER_OF_TRACKS="n";
	public static final String LINE_NUMBER="Line";
	public static final String MUSIC_IDENTIFIER="I";

	/**
	 * Static, so shared by every instance; each entry is prefixed with a newline, and a Load
	 * command clears it.
	 */
	static public String errorLog=new String();
	/**
	 * Counts player errors on the current track; cleared when a different track index is set or a
	 * new collection loads, and compared with MAX_CONSECUTIVE_ERRORS in onError.
	 */
	private int consecutiveErrors=0;
	private static final int MAX_CONSECUTIVE_ERRORS=3;

	private void logDebug(String msg) { Log.d("AudioPlaybackService",msg); }
	private void logInfo(String msg) { Log.i("AudioPlaybackService",msg); }
	private void logWarning(String msg) { Log.w("AudioPlaybackService",msg); }
	private void logError(String msg) { Log.e("AudioPlaybackService",msg); }
	private void logVerbose(String msg) { Log.v("AudioPlaybackService",msg); }

	/**
	 * Null when nothing is loaded, the tracks array is null, or currentTrackNumber lies outside
	 * 0..length-1; e.g. with 3 tracks, index 2 gives the last track and index 3 gives null.
	 */
	private UnivAudio.Track currentTrack() {
		// Return the UnivAudio.Track associated with the current track in the trackColllection
		// return null if the track is not gettable

		// If we don't have a trackCollecton, return null
		UnivAudio.TrackCollection tc=trackCollection;
		if (tc==null) { return null; }
		if (tc.tracks==null) { return null; }

		// If the track number is out of bonuds, return null
		int tn=currentTrackNumber;
		if (tn<0) { return null; }
		if (tn>=trackCollection.tracks.length) { return null; }

		// Everything's OK, so return the track
		return trackCollection.tracks[currentTrackNumber];
	}

	// Get information for the new track and store it in our instance variables
	private int setMediaPlayerToTrack(final int track) {

		// Log the result, if we're logging
		int result=innerSetMediaPlayerToTrack(track-1);
		// The result above comes from innerSetMediaPlayerToTrack on track-1, converting 1-based to
		// 0-based; when string logging is on, it is logged together with the loaded track for
		// numbers of 1 or more.
		if (ZensanexState.state.isLoggingToString()) {
			ZensanexState.state.logToString("setMediaPlayerToTrack_1("+track+")="+result);
			if (track>=1) {
				UnivAudio.Track t=currentTrack();
				if (t!=null) { ZensanexState.state.logToString(t.toString());}
			}
		}
		return result;
	}

	// Get information for the new track and store it in our instance variables
	private int innerSetMediaPlayerToTrack(final int track) {
		logVerbose("This is setMediaPlayerToTrack("+(track+1)+") (1-based).");

		// A new index starts a fresh error count; reloading the same index, as onError's retry
		// does, keeps the count so the retry limit can be reached.
		if (track!=currentTrackNumber) { consecutiveErrors=0; }
		// The index is stored before validation, so after a -1 return currentTrackNumber holds the
		// out-of-range index and currentTrack() yields null.
		currentTrackNumber=track;
		// Resetting to the unknown-line marker makes the next tick compare the new track's line
		// against it rather than against the old track's line.
		lineNumber=-2;
		lastPlaybackState=null;

		UnivAudio.Track t=currentTrack();
		// Return codes: -1 no such track, 4 data source failed, 5 prepare failed, 0 ready; the
		// Load command passes them straight back to the client.
		if (t==null) { return -1; }

		// Load the track and prepare it to play
		releaseMediaPlayer();
		// Each track gets a fresh player: the old one is stopped and released first, and the new
		// one is registered for completion and error callbacks.
		initMediaPlayer();
		try (ParcelFileDescriptor pfd=ParcelFileDescriptor.fromFd(t.fileno)) { // closed once the player has its source
			logVerbose("setMediaPlayerToTrack: Calling setDataSource ("+pfd.getFileDescriptor()+","+t.offset+","+t.length+") on "+mMediaPlayer+"...");
			// Only the byte range from offset for length bytes is used as the source, so a track
			// can be a slice of a larger file.
			mMediaPlayer.setDataSource(pfd.getFileDescriptor(),t.offset,t.length);
			logVerbose("setMediaPlayerToTrack: ...setDataSource has returned.");
		} catch (IOException e) {
			logError("Cannot set data source from handle "+t.fileno+"."); return 4;
		}

		try {
			logVerbose("setMediaPlayerToTrack: Calling MediaPlayer.prepare()");
			// prepare() is synchronous: it blocks the calling thread until the player is ready, so
			// start() can follow without a prepared listener.
			mMediaPlayer.prepare();
			logVerbose("setMediaPlayerToTrack: MediaPlayer.prepare() has returned.");
		} catch (IOException e) {
			logError("Cannot prepare.");
			return 5;
		}
		logInfo("setMediaPlayerToTrack: is returning.");

		// Metadata is sent only after a successful prepare, with the 1-based track number.
		sendMetadataToMediaSession(currentTrackNumber+1,t);

		return 0; // Success
	}

	/**
	 * Duration is held in seconds and sent in milliseconds, e.g. 12.5 s becomes 12500. By default
	 * the title is name (empty if null) and the subtitle is heading; a non-empty source with a
	 * non-empty heading becomes the title, while a source with an empty heading becomes the
	 * subtitle instead. Example: source "A", heading "" gives title = name, subtitle "A". source
	 * must be non-null, and heading too whenever source is non-empty.
	 */
	private void sendMetadataToMediaSession(int track, UnivAudio.Track currentTrack) {
		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

		builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (long)(1000f * currentTrack.duration));
		builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, track);
		builder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, numberOfTracks);
		// The collection is non-null here because the caller has just found a track in it.
		builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, trackCollection.nowPlaying);
		String title=(currentTrack.name==null)?"":currentTrack.name;
		String display=currentTrack.heading;
		if (currentTrack.source.length()>0) {
			if (currentTrack.heading.length()>0) {
				title=currentTrack.source;
				display=currentTrack.heading;
			} else {
				display=currentTrack.source;
			}
		}
		builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,title);
		builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,title);
		builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,display);
		builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
		MediaMetadataCompat meta=builder.build();
		logInfo("Setting metadata "+meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE)+" "+meta.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)+" "+meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
		mMediaSession.setMetadata(meta);
	}

	private void resetErrorLog() { errorLog=""; }
	private void addToErrorLog(String string) {
		// Each entry also goes to the shared string log.
		errorLog+="\n"+string;
		ZensanexState.state.logToString(string);
	}

	// Set up the media player to play the specified track (1-based), then play it
	private void skipToTrack(int trackNumber) {
		// Does nothing for numbers outside 1..numberOfTracks, when no player exists (as after
		// termination), or when loading fails; otherwise it plays through the session callback's
		// onPlay, so focus, notification and state follow the same path as a user Play.
		ZensanexState.state.logToString("COMMAND: SkipToTrack("+trackNumber+")");
		if (trackNumber<1) { return; }
		if (trackNumber>numberOfTracks) { return; }

		if (mMediaPlayer==null) { return; }
		logInfo("skipToTrack_1: Calling setMediaPlayerToTrack_1("+trackNumber+").");
		if (setMediaPlayerToTrack(trackNumber)!=0) { return; }
		logInfo("skipToTrack_1: setMediaPlayerToTrack_1(track="+(currentTrackNumber+1)+") returned. Now play!");
		mMediaSessionCallback.onPlay();
	}

	private int numberOfTracks;
	private UnivAudio.TrackCollection trackCollection;
	private MediaPlayer mMediaPlayer;
	private AudioAttributes mAudioAttributes;
	private AudioFocusRequest mFocusRequest;
	Handler mainHandler;

	private MediaSessionCompat mMediaSession;
	/**
	 * Transport controls and media buttons arrive here, as well as the custom Load and Skip
	 * commands sent through a session controller's sendCommand.
	 */
	private MediaSessionCompat.Callback mMediaSessionCallback=new MediaSessionCompat.Callback() {
		private Bundle extrasBundle=new Bundle();

		public void onCommand(final String command, Bundle extras, ResultReceiver resultReceiver) {
			super.onCommand(command,extras,resultReceiver);
			logInfo("onCommand("+command+")");
			ZensanexState.state.logToString("COMMAND: Command("+command+")");

			// Load replies -1 for a missing or zero handle, 3 when the handle is unknown, the
			// loader's code when track 1 fails, and 0 otherwise.
			if (command.equals(LOAD_COMMAND)) {

				// Load the specified TrackCollection, setting numberOfTracks and trackCollection
				int trackCollectionHandle=extras.getInt(LOAD_COMMAND_TRACKCOLLECTION);
				if (trackCollectionHandle==0) {
					resultReceiver.send(-1,null);
					return;
				}

				// The previous collection is released before the lookup, so on any failure below
				// no old collection remains held.
				if (trackCollection!=null) { trackCollection.unuse(); } // the one it replaces
				trackCollection=UnivAudio.TrackCollection.getHandle(trackCollectionHandle);
				// Zeroed first so skips are refused until a non-empty collection is in place.
				numberOfTracks=0;

				// Retrieve the TrackCollection object, report an error if we can't get it
				if (trackCollection==null) {
					logError("Cannot get TrackCollection from handle "+trackCollectionHandle+".");
					resultReceiver.send(3,null);
					return;
				}

				// Kept from here on, so every later unuse() of it is matched, even after a failed load
				trackCollection.use();

				// Make sure numberOfTracks is valid
				numberOfTracks=trackCollection.tracks.length;
				if (numberOfTracks<1) {
					logError("TrackCollection is empty.");
					resultReceiver.send(0,null);
					return;
				}

				// Reset since the album changed
				consecutiveErrors=0;
				resetErrorLog();

				// Only track 1 is prepared; playback waits for a separate Play.
				int result=setMediaPlayerToTrack(1);
				if (result!=0) {
					resultReceiver.send(result,null);
					return;
				}

				// We have successfully loaded the track collection
				resultReceiver.send(0,null);

			} else if (command.equals(SKIP_COMMAND)) {
				// getInt returns 0 when the key is absent, so a Skip without a track number only
				// replies 0.
				int trackNumber=extras.getInt(TRACK_NUMBER);
				if (trackNumber!=0) { skipToTrack(trackNumber); } // 1-based
				resultReceiver.send(0,null);
			}
		}

		private void skipToTrackFromCallback(int trackNumber) { // 1-based
			ZensanexState.state.logToString("COMMAND: SkipToTrack("+trackNumber+")");
			if (trackNumber<1) { return; }
			if (trackNumber>numberOfTracks) { return; }

			// Set up the media player to play the specified track, then play it
			if (mMediaPlayer==null) { return; }
			logInfo("skipToTrack_1: Calling setMediaPlayerToTrack_1("+trackNumber+").");
			if (setMediaPlayerToTrack(trackNumber)!=0) { return; }
			logInfo("skipToTrack_1: setMediaPlayerToTrack_1(track="+(currentTrackNumber+1)+") returned. Now play!");
			onPlay();
		}

		@Override
		public void onPlay() {
			logInfo("MediaSessionCompat.Callback.onPlay()");
			ZensanexState.state.logToString("COMMAND: Play");
			super.onPlay();

			// Play, if we're not already playing
			if (mMediaPlayer==null) { return; }
			// Focus is requested on every Play; if it is refused, nothing starts and the state
			// stays as it was.
			if (!getAudioFocus()) {
				logError("Could not retrieve audio focus."); return;
			}
			setMediaSessionActive();
			setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
			showPlayingNotification(); // After setMediaPlaybackState
			// The noisy receiver is registered only on Play and removed by onPause and
			// onTermination.
			registerNoisyReceiver();
			// start() comes last, after the state and notification already say PLAYING.
			mMediaPlayer.start();
		}

		@Override
		public void onPause() {
			logInfo("MediaSessionCompat.Callback.onPause()");
			ZensanexState.state.logToString("COMMAND: Pause");
			super.onPause();

			if (mMediaPlayer==null) { return; }
			// Only a player that is actually playing is paused; a paused or merely prepared one
			// leaves state and notification as they are.
			if (mMediaPlayer.isPlaying()) {
				logDebug("Pause the media player.");
				// Clearing this keeps a later focus gain from resuming a pause the user asked for.
				mResumeOnFocusGain = false;
				unregisterNoisyReceiver();
				mMediaPlayer.pause();
				setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
				showPausedNotification(); // After setMediaPlaybackState
			}
		}

		@Override
		public void onStop() {
			logInfo("MediaSessionCompat.Callback.onStop()");
			ZensanexState.state.logToString("COMMAND: Stop");
			super.onStop();

			if (mMediaPlayer==null) { return; }
			logDebug("Stop the media player.");
			mResumeOnFocusGain = false;
			// onTermination then releases the player and the collection, so a new Load is needed
			// before playing again.
			mMediaPlayer.stop();
			onTermination();
		}

		@Override
		public void onSkipToNext() {
			logInfo("MediaSessionCompat.Callback.onSkipToNext()");
			ZensanexState.state.logToString("COMMAND: SkipToNext");
			// currentTrackNumber is 0-based, so +2 is the 1-based number of the next track; e.g.
			// index 2 of 3 tracks gives 4, which exceeds the count and stops.
			int number=currentTrackNumber+2; // 1-based of next track
			if (number<=numberOfTracks) {
				skipToTrack(number);
			} else {
				onStop();
			}
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			logInfo("MediaSessionCompatCallback.onPlayFromMediaId("+mediaId+")");
			ZensanexState.state.logToString("COMMAND: PlayFromMediaId("+mediaId+")");
			super.onPlayFromMediaId(mediaId,extras);
		}
	};

	// Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
	private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
		// Pauses only a player that is playing and reports PAUSED; mResumeOnFocusGain is left as
		// it is, and the receiver stays registered.
		@Override public void onReceive(Context context, Intent intent) {
			logInfo("BroadcastReceiver.onReceive()");
			ZensanexState.state.logToString("NoisyReceiver");
			if (mMediaPlayer!=null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
			}
		}
	};
	/**
	 * Guards both directions, since unregisterReceiver throws for a receiver that is not
	 * registered and registering twice would need two removals.
	 */
	boolean noisyReceiverRegistered = false;

	/**
	 * Set only when a transient focus loss pauses playback; with DUCKING false, the next focus
	 * gain resumes only if it is set and the state is PAUSED.
	 */
	boolean mResumeOnFocusGain=false;

	private int lineNumber=-2; // -2 means initialized but uknown; this is not a STATE_xxx code

	/**
	 * inForeground chooses between startForeground and a plain notify; asService records that
	 * startService has been called.
	 */
	private boolean inForeground=false;
	private boolean asService=false;

	/**
	 * The session, and so the session token, exists before any browser client connects.
	 */
	@Override public void onCreate() {
		logInfo(".onCreate()");
		super.onCreate();
		initMediaSession();
	}

	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		logInfo("onGetRoot("+clientPackageName+")");
		// Only this app's own package gets a root; any other caller gets null, which refuses its
		// connection.
		if (TextUtils.equals(clientPackageName,getPackageName())) {
			return new BrowserRoot(getString(R.string.app_name),null);
		}
		return null;
	}

	@Override public void onDestroy() {
		logInfo(".onDestroy()");
		ZensanexState.state.logToString("COMMAND: Destroy");

		// Teardown order: player, focus, collection, then the base class, receiver and session;
		// the tick monitor's executor is shut down last.
		releaseMediaPlayer();
		releaseAudioFocus();
		if (trackCollection!=null) { trackCollection.unuse(); trackCollection=null; }
		super.onDestroy();
		unregisterNoisyReceiver();
		mMediaSession.release(); // Do this after the destroy()
		tickMonitor.setRunning(false);
	}

	@Override public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		logInfo(".onLoadChildren()");
	}

	/**
	 * Creates a fresh player with this service as completion and error listener; the partial wake
	 * lock keeps the CPU awake while it plays, and the attributes built here are also used by the
	 * API 34+ focus request.
	 */
	private void initMediaPlayer() {
		logVerbose("initMediaPlayer()");
		mMediaPlayer=new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
		AudioAttributes.Builder attributesBuilder=new AudioAttributes.Builder();
		attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
		attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
		attributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
		mAudioAttributes=attributesBuilder.build();
		mMediaPlayer.setAudioAttributes(mAudioAttributes);
		mMediaPlayer.setVolume(1.0f,1.0f);
		logVerbose("initMediaPlayer() completed.");
	}
	private void setOldFashionedStreamType(MediaPlayer mp, int streamType) {
		mp.setAudioStreamType(streamType);
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer!=null) {
			// The field is cleared before the old player is torn down, so onError, which ignores
			// any player other than mMediaPlayer, drops callbacks from it.
			MediaPlayer oldPlayer=mMediaPlayer; mMediaPlayer=null;
			// stop() throws IllegalStateException in states where stopping is not allowed, such as
			// idle; that is ignored because reset() follows.
			try { oldPlayer.stop(); } catch (java.lang.IllegalStateException e) {}
			oldPlayer.reset();
			oldPlayer.release();
		}
	}

	/**
	 * The media button intent targets MediaButtonReceiver and is also passed to the session
	 * constructor on Android S and later. The initial state offers only Play and Play/Pause until
	 * the first report replaces the actions.
	 */
	private void initMediaSession() {
		Intent mediaButtonIntent=new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setClass(this,MediaButtonReceiver.class);
		PendingIntent mediaPendingIntent=PendingIntent.getBroadcast(this,0,mediaButtonIntent,PendingIntent.FLAG_IMMUTABLE);
		if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
			mMediaSession=new MediaSessionCompat(this,"Univ",null,mediaPendingIntent);
		} else {
			mMediaSession=new MediaSessionCompat(this,"Univ");
		}
		mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS|MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

		// State
		mStateBuilder=new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY|PlaybackStateCompat.ACTION_PLAY_PAUSE);
		mMediaSession.setPlaybackState(mStateBuilder.build());
		mMediaSession.setCallback(mMediaSessionCallback);
		mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS|MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mMediaSession.setMediaButtonReceiver(mediaPendingIntent);

		setSessionToken(mMediaSession.getSessionToken());
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Media button intents that start the service are forwarded to the session callback.
		MediaButtonReceiver.handleIntent(mMediaSession,intent);
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * With DUCKING false, a duckable focus loss is handled like a transient loss, and only a
	 * flagged pause resumes on gain.
	 */
	static final boolean DUCKING=false;

	/**
	 * lastPlaybackState is read once and cleared before logging. A next track exists when
	 * currentTrackNumber+2 is at most numberOfTracks: with 3 tracks, finishing index 1 skips to
	 * track 3, while finishing index 2 terminates.
	 */
	public void onCompletion(MediaPlayer mp) {
		logInfo("OnCompletionListener.onCompletion()");
		String s=lastPlaybackState;
		lastPlaybackState=null;
		if (s!=null) {
			ZensanexState.state.logToString("Completed. Last playback state = "+s);
		} else {
			ZensanexState.state.logToString("Completed.");
		}

		// Move on to the next track, if there is one
		if (currentTrack()!=null && currentTrackNumber+2<=numberOfTracks) {
			skipToTrack(currentTrackNumber+2);
		} else {
			onTermination();
		}
	}
	/**
	 * Ends a playback run. Because the player is already gone, the report sends position -1 and
	 * line -1 with state STOPPED and speed 0, which also stops the tick monitor.
	 */
	private void onTermination() {
		logDebug("Playback terminated.");
		releaseMediaPlayer();
		if (trackCollection!=null) { trackCollection.unuse(); trackCollection=null; }
		playbackState=PlaybackStateCompat.STATE_STOPPED;
		releaseAudioFocus();
		unregisterNoisyReceiver();
		setMediaSessionInactive();
		reportMediaPlaybackState(); // After we have stopped
		hideNotification();
	}

	/**
	 * true tells the player the error was handled; false lets MediaPlayer call onCompletion, which
	 * advances or terminates. Example with MAX_CONSECUTIVE_ERRORS 3: the first and second errors
	 * on a track reload it, and the third gives up.
	 */
	@Override public boolean onError(MediaPlayer mp, int what, int extra) {
		// Is this our player?
		if (mp!=mMediaPlayer) { return true; }

		logError("Media player "+mp+" reported what="+what+", extra = "+extra);
		consecutiveErrors++;

		// Get the track number
		int trackNumber1based=currentTrackNumber+1;

		// If there are too many errors, just exit without retry
		boolean retry=true;
		if (consecutiveErrors>=MAX_CONSECUTIVE_ERRORS) {
			logInfo("Error count="+consecutiveErrors+", so onError is giving up.");
			retry=false;
		} else {
			logInfo("Error count="+consecutiveErrors+", so onError reloads track "+trackNumber1based+".");
		}

		addToErrorLog("ERROR Track "+trackNumber1based+" (1-based): error what="+what+", extra = "+extra+((retry)?", retrying.":", not retrying"));
		// A retry reloads the same index, which keeps the count; true means onCompletion is not called
		if (retry) { skipToTrack(trackNumber1based); return true; }
		return false;
	}

	/**
	 * Delivered on the main handler for API 34+ requests; ignored when no player exists.
	 */
	public void onAudioFocusChange(int focusChange) {
		logInfo("OnAudioFocusChangeListener.onAudioFocusChange()");

		if (mMediaPlayer==null) { return; }

		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			logInfo("OnAudioFocusChangeListener.onAudioFocusChange(AUDIOFOCUS_GAIN): mResume="+mResumeOnFocusGain+", playbackState="+((playbackState==PlaybackStateCompat.STATE_PAUSED)?"paused":"not paused"));
			// Resume playback
			if ((mResumeOnFocusGain || DUCKING) && playbackState==PlaybackStateCompat.STATE_PAUSED) {
				mMediaPlayer.start();
				setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
			}
			mResumeOnFocusGain = false;
			break;

		// Without DUCKING there is no break, so this case falls through into the transient-loss
		// handling.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (DUCKING) {
				mMediaPlayer.setVolume(0.2f, 0.2f);
				break;
			}
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (playbackState==PlaybackStateCompat.STATE_PLAYING) {
				logInfo("OnAudioFocusChangeListener.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT,STATE_PLAYING)");
				// Remembered so the next AUDIOFOCUS_GAIN restarts playback.
				mResumeOnFocusGain = true;
				mMediaPlayer.pause();
				setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
			} else {
				logInfo("OnAudioFocusChangeListener.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)");
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			if (playbackState==PlaybackStateCompat.STATE_PLAYING) {
				logInfo("OnAudioFocusChangeListener.onAudioFocusChange(AUDIOFOCUS_LOSS,STATE_PLAYING)");
				// A permanent loss pauses without the resume flag, so regaining focus does not
				// restart playback.
				mResumeOnFocusGain = false;
				mMediaPlayer.pause();
				setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
			} else {
				logInfo("OnAudioFocusChangeListener.onAudioFocusChange(AUDIOFOCUS_LOSS)");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Called from the 200 ms tick; reports only when the line at the current position differs from
	 * the last reported one.
	 */
	private void reportMediaPlaybackStateIfLineNumberChanged() {
		if (mMediaPlayer==null) { return; }
		long pos=mMediaPlayer.getCurrentPosition();
		int line=lineNumberAtPlaybackPosition(pos);
		if (line==lineNumber) { return; }
		reportMediaPlaybackState(pos,line);
	}

	// This always reports, even if the line number doesn't change.
	private void reportMediaPlaybackState() {
		// Position and line stay -1 when no player exists, as after termination.
		long pos=-1; int line=-1;
		if (mMediaPlayer!=null) {
			pos=mMediaPlayer.getCurrentPosition(); // in msecs
			line=lineNumberAtPlaybackPosition(pos);
		}
		reportMediaPlaybackState(pos,line);
	}

	/**
	 * Always offers Play/Pause and Stop, plus Pause while playing or Play otherwise; Skip to next
	 * is added while playing or paused when a track follows: with 3 tracks, index 1 gives 2<3 so
	 * it is offered, index 2 does not. Positions above 10,000,000 ms only log a warning.
	 */
	private void reportMediaPlaybackState(long pos, int line) {
		if (pos>10000000) {
			logWarning("Past end of album: "+(pos/1000f)); // This watches for bugs.
		}
		long actions=PlaybackStateCompat.ACTION_PLAY_PAUSE|PlaybackStateCompat.ACTION_STOP;
		float speed=0;
		if (playbackState==PlaybackStateCompat.STATE_PLAYING) {
			actions|=PlaybackStateCompat.ACTION_PAUSE;
			speed=1.0f;
		} else {
			actions|=PlaybackStateCompat.ACTION_PLAY;
		}
		if ((playbackState==PlaybackStateCompat.STATE_PLAYING || playbackState==PlaybackStateCompat.STATE_PAUSED) && (currentTrackNumber+1<numberOfTracks)) {
			actions|=PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
		}

		mStateBuilder.setActions(actions);

		// The tick monitor runs exactly while speed is non-zero, which is only in STATE_PLAYING.
		tickMonitor.setRunning(speed!=0);

		mStateBuilder.setState(playbackState, pos, speed, System.currentTimeMillis());
		extrasBundle.putInt(LINE_NUMBER,line);
		extrasBundle.putInt(NUMBER_OF_TRACKS,numberOfTracks);
		extrasBundle.putInt(TRACK_NUMBER,currentTrackNumber+1);
		// The track identifier and sentence-mode flag (1 or 0) are added only when a position is
		// known and playback is not stopped.
		if (pos>=0 && playbackState!=PlaybackStateCompat.STATE_STOPPED) {
			UnivAudio.Track t=currentTrack();
			if (t!=null) {
				extrasBundle.putLong(MUSIC_IDENTIFIER,t.identifier);
				extrasBundle.putInt(FLAGS, t.sentenceMode?1:0);
			}
		}
		mStateBuilder.setExtras(extrasBundle);
		PlaybackStateCompat state=mStateBuilder.build();
		logWarning("reportMediaPlaybackState "+state.toString()+" pos="+(state.getPosition()/1000.0));
		// Remembering the line here lets the tick skip reports until it changes.
		lineNumber=line;
		mMediaSession.setPlaybackState(state);
	}

	/**
	 * Every state change goes straight to the session with a fresh position and line.
	 */
	private void setMediaPlaybackState(int state) {
		logInfo("playbackState:="+state);
		playbackState=state;
		// Now broadcast these guts to the UI
		reportMediaPlaybackState();
	}

	private PlaybackStateCompat.Builder mStateBuilder;

	private void registerNoisyReceiver() {
		if (noisyReceiverRegistered) { return; }
		// Handles headphones coming unplugged
		IntentFilter filter=new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(mNoisyReceiver,filter);
		noisyReceiverRegistered=true;
	}
	private void unregisterNoisyReceiver() {
		if (!noisyReceiverRegistered) { return; }
		unregisterReceiver(mNoisyReceiver);
		noisyReceiverRegistered=false;
	}
	/**
	 * Returns true only when focus is granted at once. On API 34+ a request object with the
	 * player's attributes delivers changes on a main-thread handler created once; a delayed grant
	 * is abandoned and treated as refusal, so Play never waits for focus. Older versions use the
	 * stream-based request.
	 */
	private boolean getAudioFocus() {
		// Request audio focus for playback
		AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			if (mainHandler==null) { mainHandler=new Handler(getApplicationContext().getMainLooper()); }
			mFocusRequest=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(mAudioAttributes)
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(this,mainHandler)
					.build();
			int result=am.requestAudioFocus(mFocusRequest);
			synchronized (mFocusLock) {
				if (result==AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					return false;
				} else if (result==AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					return true;
				} else if (result==AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
					am.abandonAudioFocusRequest(mFocusRequest);
					return false;
				}
			}
		} else {
			// Request audio focus for playback
			int result=am.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
			if (result==AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				return true;
			}
		}
		return false;
	}

	private void releaseAudioFocus() {
		AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(this);
	}

	private void setMediaSessionActive() {
		logVerbose("setMediaSessionActive");
		if (mMediaSession!=null) { mMediaSession.setActive(true); }
	}
	private void setMediaSessionInactive() {
		logVerbose("setMediaSessionInactive");
		if (mMediaSession!=null) { mMediaSession.setActive(false); }
	}

	/**
	 * Posts asynchronously: the runnable runs later on the main looper, not before this returns.
	 */
	private void runOnMainThread(Runnable runnable) {
		Context context=getApplicationContext();
		Handler mainThread=new Handler(context.getMainLooper());
		mainThread.post(runnable);
	}

	/**
	 * The compact view shows action 0, which is the single Play or Pause action each notification
	 * adds; the cancel button sends a Stop media button.
	 */
	private NotificationCompat.MediaStyle mediaStyle() {
		NotificationCompat.MediaStyle media=new NotificationCompat.MediaStyle();
		media.setShowCancelButton(true);
		media.setCancelButtonIntent(MediaStyleHelper.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));
		media.setShowActionsInCompactView(0);
		media.setMediaSession(mMediaSession.getSessionToken());
		return media;
	}
	private void showPlayingNotification() {
		androidx.core.app.NotificationCompat.Builder builder=MediaStyleHelper.from(this,mMediaSession);
		if (builder==null) { return; }
		// Both notification actions send a Play/Pause media button, which the session turns into
		// onPause or onPlay according to its current state.
		builder.addAction(new androidx.core.app.NotificationCompat.Action(android.R.drawable.ic_media_pause,"Pause",MediaStyleHelper.buildMediaButtonPendingIntent(this,PlaybackStateCompat.ACTION_PLAY_PAUSE)));
		builder.setStyle(mediaStyle());
		builder.setSmallIcon(R.drawable.ic_launcher);
		showOrUpdateNotification(builder);
	}

	/**
	 * The first call also starts the service, so it keeps running when clients unbind; the first
	 * notification after startup or hideNotification promotes it to the foreground, and later ones
	 * replace notification 1 in place.
	 */
	void showOrUpdateNotification(final androidx.core.app.NotificationCompat.Builder builder) {
		if (!asService) {
			startService(new Intent(getApplicationContext(),AudioPlaybackService.class));
			asService=true;
			logInfo("As service.");
		}
		if (!inForeground) {
			ServiceCompat.startForeground(AudioPlaybackService.this,1,builder.build(),ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
			inForeground=true;
			logInfo("In foreground.");
		} else {
			try {
				NotificationManagerCompat mgr=NotificationManagerCompat.from(this);
				mgr.notify(1,builder.build());
			} catch (final SecurityException securityException) {
				logDebug("Could not show notification: security exception");
			}

		}
	}

	private void hideNotification() {
		// Removes the notification along with the foreground status; asService stays true, so the
		// service is not started again.
		stopForeground(true);
		inForeground=false;
		logInfo("Not in foreground.");
	}
	private void showPausedNotification() {
		androidx.core.app.NotificationCompat.Builder builder=MediaStyleHelper.from(this,mMediaSession);
		if (builder==null) { return; }
		builder.addAction(new androidx.core.app.NotificationCompat.Action(android.R.drawable.ic_media_play,"Play",MediaStyleHelper.buildMediaButtonPendingIntent(this,PlaybackStateCompat.ACTION_PLAY_PAUSE)));
		builder.setStyle(mediaStyle());
		builder.setSmallIcon(R.drawable.ic_launcher);
		showOrUpdateNotification(builder);
	}

	/* ---------- utilities ---------- */

	private int lineNumberAtPlaybackPosition(long pos) { // pos is in msecs
		// Converts milliseconds to seconds for the track's lookup, e.g. 2500 ms asks for the line
		// at 2.5 s; -1 without a track.
		UnivAudio.Track t=currentTrack();
		if (t==null) { return -1; }
		return t.lineNumberForTime(pos/1000f);
	}

	/**
	 * Owns at most one single-thread scheduled executor, whose presence serves as the running
	 * flag.
	 */
	private class TickMonitor {
		void setRunning(boolean running) {
			// Repeated calls with the same value do nothing, so every report can call this freely.
			if (running==(executor!=null)) { return; }
			if (running) {
				executor=new ScheduledThreadPoolExecutor(1);
				// The first tick comes after 200 ms, then 200 ms after each tick finishes posting
				// its runnable.
				executor.scheduleWithFixedDelay(new Runnable(){
					public void run() {
						// The tick is handed to the main thread, where the player and the
						// collection are released, so it never meets them half released.
						runOnMainThread(new Runnable() {
							public void run() { reportMediaPlaybackStateIfLineNumberChanged(); }
						});
					}
				},200,200,TimeUnit.MILLISECONDS); // not too fast!
			} else {
				// shutdown stops new ticks; a runnable already posted to the main thread may still
				// run once, and it returns early if the player is gone.
				executor.shutdown();
				executor=null;
			}
		}
		ScheduledThreadPoolExecutor executor;
	}
	TickMonitor tickMonitor=new TickMonitor();

	/**
	 * Static; cleared whenever a track is set and when a track completes, and logged by
	 * onCompletion if it was set in between.
	 */
	public static String lastPlaybackState = null;
}
