package com.zensanex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides functionality to check for updates.
 *
 * The main class is UpdateCheck, instances of which are primarily responsible
 * for checking if there is a new version of the Android app. Associated classes
 * are provided to carry out the actual communication with the webserver.
 * 
 */
class UpdateCheck {
	/**
	 * 30 days. The next-check times below are in milliseconds, hence the * 1000 wherever these are
	 * used.
	 */
	private static final long SECONDS_BETWEEN_UPDATE_CHECKS = 60 * 60 * 24 * 30;
	private static final long SECONDS_BETWEEN_UPDATE_RETRIES = 60 * 60 * 1;
	private static final long SECONDS_IN_ONE_YEAR = 60 * 60 * 24 * 365;

	private static UpdateCheck check;

	private VersionNumber currentVersionNumber = new VersionNumber("2.208");
	private VersionNumber updatedVersionNumber = new VersionNumber();
	static File downloadedFilename;

	public static boolean newVersionAvailable;

	private static final String CLASSNAME = "UpdateCheck";
	private static void logDebug(String s) {Log.d(CLASSNAME, s);}
	private static void logInfo(String s) {Log.i(CLASSNAME, s);}
	@SuppressWarnings("unused")
	private static void logError(String s) {Log.e(CLASSNAME, s);}
	private static void logWarning(String s) {Log.w(CLASSNAME, s);}
	@SuppressWarnings("unused")
	private static void logVerbose(String s) {Log.v(CLASSNAME, s);}

	/**
	 * Also used by ownsPreferencesKey, so renaming it changes which preference key this class
	 * claims.
	 */
	private static String KEY_NEXT_UPDATE = "Bare Next Update";
	private SharedPreferences sharedPreferences;

	static boolean ownsPreferencesKey(String key) {
		return KEY_NEXT_UPDATE.equals(key);
	}

	private static String VersionFileURL() {
		return UnivApplication.http__() + "publisher.example/static/download/app-Calendar-bare-release.apk.version.txt";
	}

	public static String UpdatePageURL() {
		return UnivApplication.http__() + "publisher.example/n-android-other.htm";
	}

	private Context context = null;

	/**
	 * Use setup() to construct the UpdateCheck.
	 * @param ctxt A Context; used to retrieve the directories where the downloaded files will go
	 */
	private UpdateCheck(Context ctxt) {
		context = ctxt;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		downloadedFilename = getDownloadedFilename();
	}

	/**
	 * Sets up a new instance of UpdateCheck.
	 * @param context A Context; used to retrieve the directories where the downloaded files will go
	 */
	public static void setup(Context context) {
		check = new UpdateCheck(context);
		check.launch();
	}

	private void setNextCheckDate(long time) {
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putLong(KEY_NEXT_UPDATE, time);
		ed.commit();
	}

	private long nextCheckDate() {
		long time = sharedPreferences.getLong(KEY_NEXT_UPDATE, 0);
		// 0 means no date has been stored, so a first run waits a full interval before its first
		// network check.
		if (time == 0) {
			time = System.currentTimeMillis() + SECONDS_BETWEEN_UPDATE_CHECKS * 1000;
			setNextCheckDate(time);
		}
		return time;
	}

	private void launch() {
		checkLatestVersionFile();
		
		// While a newer downloaded version is pending, no further check is made.
		if (!newVersionAvailable) {
			if (nextCheckDate() <= System.currentTimeMillis())
				attemptCheck();
		}
	}
	
	private void checkLatestVersionFile() {
		if (downloadedFilename == null)
			return;
		try (FileInputStream fin = new FileInputStream(downloadedFilename)) {
			// Reads at most 20 bytes and keeps only digits and dots, so a newline or other stray
			// characters around the number are dropped.
			int len = 20;
			byte[] bytes = new byte[len];
			int bytesRead = fin.read(bytes);
			String vers = "";
			for (int ii = 0; ii < bytesRead; ++ii) {
				byte b = bytes[ii];
				if ('0' <= b && b <= '9' || b == '.')
					vers = vers + (char) bytes[ii];
			}
			updatedVersionNumber.setFromString(vers);
		} catch (IOException ex) {
			// No readable version file.
			return;
		}
		logDebug("Version of app is " + currentVersionNumber);
		logDebug("Version from file is " + updatedVersionNumber);
		if (currentVersionNumber.comesBefore(updatedVersionNumber)) {
			logInfo("New version available.");
			newVersionAvailable = true;
			Univ.set(38, 1);
		}
		else {
			// The file is deleted when it is not newer, so the next launch does not compare it
			// again.
			downloadedFilename.delete();
			setNextCheckDate(System.currentTimeMillis() + SECONDS_BETWEEN_UPDATE_CHECKS * 1000);
		}
	}
	
	private void attemptCheck() {
		logDebug("attemptCheck: attempting a check.");
		downloader = new Downloader(this, context);
		downloader.start();
	}
	
	private static Downloader downloader;

	/**
	 * Contains information regarding a single update check.
	 */
	static class Downloader {
		// PUBLIC STUFF
		
		public final String getName() { return "AutoUpdate"; }
		void logDiagnostics(String s) {logDebug(s);}
		
		// METHODS

		public String toString() {
			return CLASSNAME;
		}
		
		Downloader(UpdateCheck updateCheck, Context ctx) {
			logDebug("Created " + this);
			this.ctx = ctx;
			this.updateCheck = updateCheck;
		}

		public void start() {
			final Downloader self = this;
			Runnable r = new Runnable() {
				public void run() {
					self.runInBackground();
				}
			};
			executor.execute(r);
		}

		// -----------
		// ATTRIBUTES
		
		private final UpdateCheck updateCheck;
	    private final Context ctx;
	    int queuedDownloads;
	    volatile String lastExceptionMessage;
	    volatile int state;
		volatile long lastModifiedDate;
		
		// MORE METHODS
		
		private void runInBackground() {
			Name name = new Name("");
			DownAtom d = new DownAtom(new Download.NameAndSize(name),
					EnumSet.of(DownAtom.Option.IF_MODIFIED),
					new DownAtomIndexCallback(this));
			d.execute();
		}

		private void handleDownloadResult(DownAtom d, int result) {
			// The one-hour retry date is written first, so a failed or other non-SUCCESS result retries
			// in an hour. SUCCESS then overwrites it with the full 30-day interval after rereading the
			// file.
			updateCheck.setNextCheckDate(System.currentTimeMillis() + SECONDS_BETWEEN_UPDATE_RETRIES * 1000);
			if (result == DownResult.SUCCESS) {
				// Runs on the executor thread, so newVersionAvailable and the preference are
				// written off the main thread.
				updateCheck.checkLatestVersionFile();
				updateCheck.setNextCheckDate(System.currentTimeMillis() + SECONDS_BETWEEN_UPDATE_CHECKS * 1000);
			} else {
				logWarning(Thread.currentThread().getName() + " " + d.request.name
						+ " download result = " + DownResult.getName(result));
			}
		}
		
		private static class DownAtomIndexCallback extends DownAtom.CallbackFor<UpdateCheck.Downloader> {
			DownAtomIndexCallback(UpdateCheck.Downloader s) {
				super(s);
			}

			@Override
			public void call(final UpdateCheck.Downloader self, final DownAtom downloadAtom, final int result) {
				Runnable r = new Runnable() {
					public void run() {
						self.handleDownloadResult(downloadAtom, result);
					}
				};
				// Hands the result back to the single-thread executor, so downloads and result
				// handling run one at a time in submission order.
				executor.execute(r);
			}
		}
	}
	
	// Returns the app-specific download directories on external storage,
	// with one subdirectory for each available volume.
	private File[] getDownloadBaseDirectories() {
		File[] externalFileDirs = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOWNLOADS);
		List<File> directories = new ArrayList<>();
		// Null entries are skipped; a null means that volume is not currently available.
		int ct = 0;
		for (File externalFileDir : externalFileDirs) {
			if (externalFileDir != null) {
				File ff = new File(externalFileDir, "i");
				directories.add(ff);
				++ct;
			}
		}
		File[] result = new File[ct];
		directories.toArray(result);
		return result;
	}

	// Gets the base directory, if we have directories, or null otherwise.
	private File getDownloadBaseDirectory() {
		File[] directories = getDownloadBaseDirectories();
		if (directories.length == 0)
			return null;
		// Only the first volume is used, so the downloaded file stays in one stable place.
		return directories[0];
	}
	
	// If we have directories, this method creates the base download directory; if we do not, it returns null.
	private File getDownloadDirectory() {
		File base = getDownloadBaseDirectory();
		if (base != null)
			base.mkdirs();
		return base;
	}

	// Gets the path to our version.txt, or null if we have no download directory.
	// If we can, will create the directory path to it.
	private File getDownloadedFilename() {
		File base = getDownloadDirectory();
		if (base == null)
			return null;
		base.mkdirs();
		// mkdirs can fail, for example on unmounted storage; returning null then makes
		// checkLatestVersionFile skip the file.
		if (!base.exists())
			return null;
		return new File(base, "version.txt");
	}

	// GENERIC
	static class Name extends Download.Name {
		Name(String s) {
			super(Download.Type.UPDATE_CHECK, s);
		}
		public URL url() {
			try {
				return new URL(VersionFileURL());
			} catch (MalformedURLException ex) {
				return null;
			}
		}
		public File filename() {
			// This is the static field set by the most recent UpdateCheck construction, and it can
			// be null.
			return downloadedFilename;
		}
		public String toString() {
			return "UpdateCheck(" + key + ")";
		}
	}
	
	// EXECUTORS
	
    private static final Executor executor = Executors
            .newSingleThreadExecutor(new ThreadFactory() {
                ThreadFactory tf = Executors.defaultThreadFactory();
                AtomicInteger serial = new AtomicInteger(0);
                public Thread newThread(Runnable r) {
                    Thread t = tf.newThread(r);
                    int serialNum = serial.getAndIncrement();
                    // The first thread is named "UpdateCheck" and any replacement thread is named
                    // "UpdateCheck.1", "UpdateCheck.2" and so on, which tells them apart in logs.
                    t.setName(CLASSNAME + ((serialNum == 0) ? "" : "." + serialNum));
                    return t;
                }
            });
}
