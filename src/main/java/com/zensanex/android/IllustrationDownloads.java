/*
 * Checks a server for illustration images and downloads missing ones into the directories that
 * IllustrationFiles provides. It paces checks with a timestamp kept in default shared preferences.
 * updateIfAppropriate decides from that timestamp whether a check is due. A Downloader then
 * fetches the index through DownAtom on the single executor thread and, on success, queues a
 * DownAtom for each key that is not yet downloaded. A counter of pending downloads decides when
 * the run ends: the last one to finish records the check time and broadcasts an update intent on
 * the main executor. setup must run before the instance in downloads is used.
 */
package com.zensanex.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class IllustrationDownloads {

	/**
	 * Single instance created by setup; null until then.
	 */
	public static IllustrationDownloads downloads;


	private	static final String CLASSNAME = "IllustrationDownloads";
	private static void logDebug(String msg)
	{
		Log.d(CLASSNAME, msg);
	}
	private static void logInfo(String msg)
	{
		Log.i(CLASSNAME, msg);
	}
	private static void logError(String msg)
	{
		Log.e(CLASSNAME, msg);
	}
	private static void logWarning(String msg)
	{
		Log.w(CLASSNAME, msg);
	}
	private static void logVerbose(String msg)
	{
		Log.v(CLASSNAME, msg);
	}


	/**
	 * Diagnostic log.
	 */
	public static StringBuffer diagnosticLog = new StringBuffer();

	/**
	 * Single background thread on which all download work and callbacks run.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor(
		new ThreadFactory() {
			ThreadFactory tf = Executors.defaultThreadFactory();
			AtomicInteger serial = new AtomicInteger(0);
			// Threads come from the default factory and are renamed: the first is named after
			// CLASSNAME, and any replacement gets ".1", ".2" and so on, so logs show whether the
			// single worker was ever replaced.
			@Override public Thread newThread(Runnable r)
			{
				Thread th = tf.newThread(r);
				int s = serial.getAndIncrement();
				th.setName(CLASSNAME
					+ (s == 0 ? "" : ("." + s)));
				return th;
			}
		}
	);

	final private Context context;
	final private AssetManager assetManager;

	/**
	 * Returns the diagnostic log.
	 */
	public static String diagnostics()
	{
		return diagnosticLog.toString();
	}

	/**
	 * Appends the file name to the scheme prefix from UnivApplication and a fixed host path.
	 * Name.url and singleDownloadAttempt both call this, so the index and every image come from
	 * the same location.
	 */
	static String IllustrationFileURL(String fileName) {
		return UnivApplication.http__()
			+ "assets.example/illustrations/" + fileName;
	}

	private IllustrationDownloads(Context context) {
		this.context = context;
		assetManager = context.getAssets();
	}

	public static void setup(Context context) {
		downloads = new IllustrationDownloads(context);
	}

	/**
	 * Deletes downloaded copies that the current assets now supply, then clears the stored check
	 * time so the next updateIfAppropriate sees zero and checks at once.
	 */
	void versionChanged() {
		removeDownloadedFilesWhichMatchBuiltIn();
		clearLastCheckTime();
	}


	/**
	 * Deletes each downloaded ".jpg" whose name matches an entry in the "illustrations" asset
	 * folder, since keyIsBuiltIn serves those from assets. An unreadable or empty asset list
	 * deletes nothing.
	 */
	private void removeDownloadedFilesWhichMatchBuiltIn() {
		String[] builtInIllustrations;
		try {
			builtInIllustrations = assetManager.list("illustrations");
		}
		catch (IOException ex) {
			builtInIllustrations = null;
		}
		if (builtInIllustrations == null
			|| builtInIllustrations.length == 0)
			return;
		HashSet<String> namesToDelete = new HashSet<String>(
			Arrays.asList(builtInIllustrations));
		File directory = IllustrationFiles.files.getIllustrationDownloadDirectory();
		if (directory == null) return;
		// directory.list() returns null if the directory cannot be read, and then nothing is deleted.
		String[] fileNames = directory.list();
		if (fileNames == null) return;
		for (String fileName : fileNames) {
			if (! fileName.endsWith(".jpg")) continue;
			if (namesToDelete.contains(fileName)) {
				File file = new File(directory, fileName);
				file.delete();
			}
		}
	}

	/**
	 * Runs one update: the index first, then the images it lists. updateIfAppropriate creates a
	 * fresh instance for each run, so downloadsInFlight starts at zero.
	 */
	static class Downloader {
		private final Context ctx;
		int queuedDownloads;
		private final IllustrationDownloads illustrationDownloads;
		Task task;
		/**
		 * Counts file downloads not yet reported, plus one hold taken by
		 * downloadIllustrationsMentionedInIndex while it queues them; reaching zero ends the run.
		 */
		AtomicInteger downloadsInFlight = new AtomicInteger(0);

		final public String getName() { return "Illustrations"; }
		/**
		 * Logs a diagnostic message.
		 */
		void logDiagnostics(String msg)
		{
			logDebug(msg);
		}
		@Override public String toString() { return "IllustrationDownloader"; }

		Downloader(IllustrationDownloads illustrationDownloads, Context ctx) {
			logDebug("Created " + this);
			this.ctx = ctx;
			this.illustrationDownloads = illustrationDownloads;
		}
		volatile int state;
		volatile long lastModifiedDate;
		volatile String lastExceptionMessage;

		/**
		 * Moves the work onto the single executor thread, so it runs in order with the callbacks
		 * that DownAtom later reposts there.
		 */
		public void start()
		{
			Runnable command = new Runnable() { @Override public void run() {
				runInBackground();
			}};
			executor.execute(command);
		}
		/**
		 * Requests the index with IF_MODIFIED; the result comes back through
		 * DownAtomIndexCallback.
		 */
		private void runInBackground()
		{
			Name name = new IllustrationDownloads.Name("");  // the empty key names the index
			DownAtom atom = new DownAtom(
				new Download.NameAndSize(name),
				EnumSet.of(DownAtom.Option.IF_MODIFIED),
				new DownAtomIndexCallback(this)
			);
			atom.execute();
		}

		private static class DownAtomIndexCallback extends DownAtom.CallbackFor<Downloader> {
			DownAtomIndexCallback(Downloader self)
			{
				super(self);
			}
			/**
			 * Reposts to the executor, so handleIndexDownloadResult runs on the single worker
			 * thread and never at the same time as the other handlers of this class.
			 */
			@Override public void call(final Downloader self, final DownAtom atom, final int result)
			{
				Runnable r = new Runnable() { @Override public void run() {
					self.handleIndexDownloadResult(atom, result);
				}};
				executor.execute(r);
			}
		}

		private static class DownAtomFileCallback extends DownAtom.CallbackFor<Downloader> {
			DownAtomFileCallback(Downloader self)
			{
				super(self);
			}
			/**
			 * Reposts the same way as the index callback, so every decrement of downloadsInFlight
			 * happens on the worker thread.
			 */
			@Override public void call(final Downloader self, final DownAtom atom, final int result)
			{
				Runnable r = new Runnable() { @Override public void run() {
					self.handleFileDownloadResult(atom, result);
				}};
				executor.execute(r);
			}
		}

		/**
		 * Called after we download the index.
		 */
		private void handleIndexDownloadResult(DownAtom atom, int result)
		{
			// Stores the retry time before anything else. If the run never completes, the next
			// check then comes about an hour later instead of after the full period.
			illustrationDownloads.setLastCheckTimeForRetry();
			// SUCCESS means the index was downloaded or unchanged.
			if (result == DownResult.SUCCESS) {
				downloadIllustrationsMentionedInIndex();
			}
			else {
				logWarning(Thread.currentThread().getName() + " " + atom.request.name + " download result = " + DownResult.getName(result));
			}
		}
		private void downloadIllustrationsMentionedInIndex()
		{
			/*
			 * Increment once for our use. The file callback
			 * will only decrement when it gets called.
			 */
			downloadsInFlight.incrementAndGet();
			// Keys come from Univ.illustrationKeys; keys that DownAtom.isDownloaded reports as
			// present are skipped without touching the counter.
			String[] keys = Univ.illustrationKeys();
			DownAtomFileCallback callback = new DownAtomFileCallback(this);
			for (String key : keys) {
				Name name = new Name(key);
				if (DownAtom.isDownloaded(name)) continue;
				DownAtom atom = new DownAtom(
					new Download.NameAndSize(name),
					EnumSet.of(DownAtom.Option.RETURN_IF_EXISTS),
					callback
				);
				// Counted before execute, matching the single decrement its callback makes.
				downloadsInFlight.incrementAndGet();
				atom.execute();
			}
			// Releases the hold taken at the start. With three keys to fetch, the count goes from
			// 1 to 4, this drops it to 3, and the third callback takes it to 0. With none to
			// fetch, it drops straight to 0 and the run ends here.
			decrementAfterDownload();
		}
		private void handleFileDownloadResult(DownAtom atom, int result)
		{
			// A failed file is only logged; it still counts as finished, so the run can end.
			if (result != DownResult.SUCCESS) {
				logWarning(Thread.currentThread().getName() + " index download result = " + DownResult.getName(result));
			}
			decrementAfterDownload();
		}
		/**
		 * Only the call that brings the count to zero records the check time, which pushes the
		 * next check out by the full period, and posts the broadcast through
		 * UnivApplication.mainExecutor rather than sending it from the worker thread.
		 */
		private void decrementAfterDownload()
		{
			if (downloadsInFlight.decrementAndGet() != 0) return;
			illustrationDownloads.setLastCheckTime();
			final Intent intent = new Intent("com.zensanex.android.IllustrationsUpdate");
			final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
			UnivApplication.mainExecutor().execute(new Runnable() {
				@Override public void run()
				{
					localBroadcastManager.sendBroadcast(intent);
				}
			});
		}

		/**
		 * An AsyncTask form of the update that downloads through singleDownloadAttempt directly
		 * rather than through DownAtom. onPostExecute broadcasts the update intent once
		 * downloadInBackground returns.
		 */
		private class Task extends AsyncTask<Void, Void, Void>
		{
			protected boolean anyFileDownloaded = false;
			/**
			 * Formats If-Modified-Since dates in the HTTP date style; the constructor sets UTC so
			 * that the literal GMT suffix matches the time shown.
			 */
			private DateFormat internetTimestampFormat = new SimpleDateFormat(
				"EEE, d MMM yyyy HH:mm:ss 'GMT'");
			private final LocalBroadcastManager localBroadcastManager;

			Task(Context ctx)
			{
				internetTimestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
			}

			@Override protected void onPreExecute()
			{
				logDebug("onPreExecute");
			}

			@Override protected Void doInBackground(Void... arg)
			{
				downloadInBackground();
				// singleDownloadAttempt keeps the last stream and connection in fields, so they
				// are closed here once, after the whole run.
				if (inputStream != null) {
					try { inputStream.close(); }
					catch (IOException ex) {}
				}
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
				return null;
			}

			@Override protected void onPostExecute(Void result)
			{
				logDebug("onPostExecute");
				final Intent intent = new Intent("com.zensanex.android.IllustrationsUpdate");
				localBroadcastManager.sendBroadcast(intent);
			}


		/**
		 * Shared by singleDownloadAttempt and doInBackground; each attempt overwrites them, so
		 * only the last ones are still referenced at the end.
		 */
		HttpURLConnection connection = null;
		RandomAccessFile outputFile;
		InputStream inputStream;


		/**
		 * Downloads all illustration files. Runs in background thread.
		 */
		void downloadInBackground() {
			logDebug("Downloading illustrations.");
			// Sets the retry time first, as in handleIndexDownloadResult, so an interrupted run is
			// tried again after about an hour.
			illustrationDownloads.setLastCheckTimeForRetry();

			int downloadResult = singleDownloadAttempt("index.txt", true);
			logDebug("singleDownloadAttempt returned " + downloadResult);
			// DISK_FULL, a write failure, can leave a partial file in the incoming directory, so
			// incoming files are removed.
			if (downloadResult == DownResult.DISK_FULL)
				IllustrationFiles.removeIncomingFilesExcept(null);
			// A positive result is an HTTP code such as 404, so the check time is recorded and the
			// next try waits the full period; negative errors keep the retry time.
			if (downloadResult != DownResult.SUCCESS) {
				if (downloadResult > 0)
					illustrationDownloads.setLastCheckTime();
				return;
			}

			// Fetches keys one after another. When downloadKey returns false for a local or
			// network error, the run stops and the retry time stays in place.
			for (String key : Univ.illustrationKeys()) {
				boolean keepGoing = downloadKey(key);
				if (! keepGoing)
					return;
			}
			illustrationDownloads.setLastCheckTime();
		}

		/**
		 * Opening the asset succeeds only if "illustrations/<key>.jpg" is packaged; any
		 * IOException counts as absent.
		 */
		private boolean keyIsBuiltIn(String key) {
			String filenameInAssets = "illustrations/" + key + ".jpg";
			try {
				InputStream stream =
					illustrationDownloads.assetManager.open(filenameInAssets);
				stream.close();
				return true;
			}
			catch (IOException ex) {
				return false;
			}
		}

		/**
		 * Tells downloadInBackground whether to go on. It returns true when the image is built in,
		 * already present or fetched, and also for an HTTP error code, so one missing image does
		 * not stop the rest. It returns false for a negative error code.
		 */
		private boolean downloadKey(String key) {
			// If the illustration is built in, no need to download.
			if (keyIsBuiltIn(key))
				return true;

			String fileName = key + ".jpg";
			File file = IllustrationFiles.filenameWithinDownloads(fileName);
			if (file.exists())
				return true;

			int downloadResult = singleDownloadAttempt(fileName, false);
			if (downloadResult == DownResult.SUCCESS)
				return true;
			if (downloadResult <= 0)
				return false;

			return true;
		}

		/**
		 * Downloads one file into the incoming directory, then moves it
		 * into the download directory and gives it the server's
		 * modification time. If checkModified is true, asks the server
		 * only for a copy newer than the local one.
		 *
		 * Returns SUCCESS if the file was downloaded or is unchanged, the
		 * HTTP response code for other responses, or a negative error
		 * code.
		 */
		int singleDownloadAttempt(String filename, boolean checkModified)
		{
			String URLstring = IllustrationDownloads.IllustrationFileURL(filename);
			File incomingFile =	IllustrationFiles.filenameWithinIncoming(filename);
			File singleDownloadFile = IllustrationFiles.filenameWithinDownloads(filename);
			if (incomingFile == null || filename == null) return DownResult.SUCCESS;
			logDiagnostics("Starting " + URLstring);
			URL url;
			try {
				url = new URL(URLstring);
			} catch (MalformedURLException e) {
				logDiagnostics("Invalid URL.");
				return DownResult.INVALID_URL;
			}
			try {
				outputFile = new RandomAccessFile(incomingFile, "rw");
			} catch (FileNotFoundException e) {
				logDiagnostics("Cannot create file.");
				return DownResult.CREATE_OUTPUT_FILE;
			}

			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(60 * 1000 /* milliseconds */);
				connection.setConnectTimeout(60 * 1000 /* milliseconds */);
				connection.setRequestMethod("GET");

				// Sends the local copy's modification time, which an earlier success set to the
				// server's Last-Modified, so an unchanged file comes back as 304 with no body. A
				// zero time, as for a missing file, sends no header and forces a full download.
				if (checkModified) {
					long lastModified = singleDownloadFile.lastModified();
					if (lastModified != 0) {
						lastModified += 60;
						String lastModifiedString =
							internetTimestampFormat.format(
								new Date(lastModified)
							);
						connection.setRequestProperty(
							"If-Modified-Since",
							lastModifiedString
						);
					}
				}

				connection.connect();
				int responseCode = connection.getResponseCode();

				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					// The incoming file is opened "rw", which keeps earlier contents, so it is
					// rewound and truncated before the body is written.
					outputFile.seek(0);
					outputFile.setLength(0);
					break;
				// 304 means the local copy is current and counts as success; any other code, such
				// as 404 or 500, is returned as is for the caller to judge.
				case HttpURLConnection.HTTP_NOT_MODIFIED:
					return DownResult.SUCCESS;
				default:
					logDebug("HTTP response: " + responseCode);
					return responseCode;
				}

				// getLastModified gives 0 when the header is missing; the file time is then set to
				// 0, so the next check sends no If-Modified-Since.
				lastModifiedDate = connection.getLastModified();

				try {
					inputStream = connection.getInputStream();
				} catch (IOException ex) {
					logDebug(ex.getMessage());
					return DownResult.READ_STREAM;
				}

				// Copies in 16 KB chunks until read returns -1. Read failures and write failures
				// map to different codes, and downloadInBackground answers the write case,
				// DISK_FULL, by clearing incoming files.
				byte[] buffer = new byte[16384];

				while (true) {
					int bytesRead;
					try {
						bytesRead = inputStream.read(buffer);
					} catch (IOException ex) {
						logDebug(ex.getMessage());
						return DownResult.READ_STREAM;
					}
					if (bytesRead < 0)
						break;

					try {
						outputFile.write(buffer, 0, bytesRead);
					} catch (IOException ex) {
						logDebug(ex.getMessage());
						return DownResult.DISK_FULL;
					}
				}
				// always close outputFile because InputStream
				// won't automatically close it.
				try {
					outputFile.close();
				} catch (IOException ex) {
					logDebug(ex.getMessage());
					return DownResult.DISK_FULL;
				} finally {
					outputFile = null;
				}
				// The file is written in the incoming directory and moved only when complete, so a
				// failed attempt leaves the previous download in place until this point; the old
				// copy is deleted just before the move.
				singleDownloadFile.delete();
				if (!incomingFile.renameTo(singleDownloadFile)) {
					logDiagnostics("Cannot rename file.");
					return DownResult.RENAME_FILE;
				}
				// Gives the file the server's time, for use in the next If-Modified-Since request.
				singleDownloadFile.setLastModified(lastModifiedDate);
				anyFileDownloaded = true;

				return DownResult.SUCCESS;

			} catch (IOException e) {
				logDiagnostics(e.getMessage());
				lastExceptionMessage = e.getMessage();
				return DownResult.NETWORK_ERROR;
			}
		}

		}

	}

	/**
	 * Download.Name for illustrations. The empty key resolves to "index.txt" and any other key to
	 * "<key>.jpg", both against the illustration URL and the downloads directory.
	 */
	static class Name extends Download.Name {
		Name(String key)
		{
			super(Download.Type.ILLUSTRATION, key);
		}
		/**
		 * Returns null if the built URL is malformed.
		 */
		@Override public URL url() {
			try {
				return new URL(IllustrationDownloads.IllustrationFileURL(filenameWithSuffix()));
			}
			catch (MalformedURLException e) {
				return null;
			}
		}
		/**
		 * Null when filenameWithinDownloads cannot provide the directory.
		 */
		@Override public File filename() {
			return IllustrationFiles.filenameWithinDownloads(filenameWithSuffix());
		}
		@Override public String toString() { return "I(" + key + ")"; }
		private String filenameWithSuffix()
		{
			return (key.equals("")) ? "index.txt" : (key + ".jpg");
		}
	}

	/*
	 * Timer.
	 */

	static final long ILLUSTRATION_UPDATE_CHECK_FREQUENCY = 1000*60*60*24*4;
	/**
	 * Both values are in milliseconds: a full check period of 4 days (345,600,000) and a retry
	 * delay of 1 hour (3,600,000). Both products fit in an int before widening to long.
	 */
	static final long UPDATE_RETRY_DELAY = 1000*60*60;

	/**
	 * A check is due once at least 4 days have passed since the stored time. A stored zero (never
	 * set, or cleared by versionChanged) checks immediately and also schedules another check an
	 * hour away.
	 */
	private boolean timeToCheckForUpdates()
	{
		final String lastCheckedKey = "Last checked illustrations for update";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long lastChecked = prefs.getLong(lastCheckedKey, 0 /* 0 also returned if not set */);
		// Special value used to ensure check at launch
		if (lastChecked == 0) {
			// Storing now minus 4 days plus 1 hour makes the stored time look 3 days 23 hours old,
			// so the next call returns true an hour from now unless a finished run moves it.
			long now = System.currentTimeMillis();
			setLastCheckTime(now - ILLUSTRATION_UPDATE_CHECK_FREQUENCY + UPDATE_RETRY_DELAY);
			logDebug("First update check will be at " + new Date(now + UPDATE_RETRY_DELAY));
			logDebug("But updating NOW first of all.");
			return true;
		}
		if (System.currentTimeMillis() - lastChecked < ILLUSTRATION_UPDATE_CHECK_FREQUENCY) {
			logDebug("Next update check will be at " + new Date(lastChecked + ILLUSTRATION_UPDATE_CHECK_FREQUENCY));
			return false;
		}
		return true;
	}
	private void setLastCheckTime(long time)
	{
		final String lastCheckedKey = "Last checked illustrations for update";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(lastCheckedKey, time);
		editor.apply();
	}

	/**
	 * Formats the stored time as the date, then the time of day, in the default time zone; returns
	 * an empty string when nothing is stored. After setLastCheckTimeForRetry, the value shown is
	 * about 3 days 23 hours earlier than the attempt.
	 */
	public String timeLastChecked()
	{
		final String lastCheckedKey = "Last checked illustrations for update";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long lastChecked = prefs.getLong(lastCheckedKey, 0);
		if (lastChecked == 0)
			return "";
		return String.format("%1$tF %1$tT", lastChecked);
	}

	private void setLastCheckTime()
	{
		setLastCheckTime(System.currentTimeMillis());
	}

	private void clearLastCheckTime()
	{
		final String lastCheckedKey = "Last checked illustrations for update";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(lastCheckedKey);
		editor.apply();
	}

	/**
	 * Example: stored = now − 345,600,000 + 3,600,000, so timeToCheckForUpdates returns true again
	 * 3,600,000 ms later.
	 */
	private void setLastCheckTimeForRetry()
	{
		setLastCheckTime(System.currentTimeMillis() - ILLUSTRATION_UPDATE_CHECK_FREQUENCY + UPDATE_RETRY_DELAY);
	}

	Downloader downloader;

	/**
	 * Checks only when UnivApplication.isZensanexOrUpgrade is true and the timer is due. Each call
	 * that passes replaces downloader with a fresh Downloader, while an earlier one may still be
	 * working on the executor.
	 */
	public void updateIfAppropriate(Context ctx)
	{
		if (! UnivApplication.isZensanexOrUpgrade())
			return;
		if (! timeToCheckForUpdates())
			return;
		downloader = new Downloader(this, ctx);
		downloader.start();
	}

}
