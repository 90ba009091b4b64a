/*
 * Keeps a local copy of the podcast index current by checking one fixed URL at most every four
 * hours, with a one-hour retry after a failed check. `setup` creates the single instance and gives
 * it the Context used to read and write one last-check timestamp in the default shared
 * preferences. `updateIfAppropriate` reads that timestamp and, when a check is due, starts a
 * Downloader. The Downloader runs a DownAtom on a single-thread executor and handles its result on
 * the same executor, updating the timestamp and notifying Univ. The nested Task fetches the file
 * itself with If-Modified-Since into a temporary file from PodcastFiles and renames it over the
 * finished copy, while Name maps the podcast type to the same URL and file.
 */
package com.zensanex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PodcastDownloads {
    private static final String CLASSNAME = "PodcastDownloads";

    private static void logDebug (String msg)
    {
        Log.d (CLASSNAME, msg);
    };

    private static void logInfo (String msg)
    {
        Log.i (CLASSNAME, msg);
    };

    private static void logError (String msg)
    {
        Log.e (CLASSNAME, msg);
    }

    private static void logWarning (String msg)
    {
        Log.w (CLASSNAME, msg);
    }

    private static void logVerbose (String msg)
    {
        Log.v (CLASSNAME, msg);
    }

    /**
     * The URL is whatever UnivApplication.http__() returns followed by a fixed host and path; both
     * Task and Name build their requests from it.
     */
    static String PodcastFileURL () {
        return UnivApplication.http__() + "cdn.example/podcasts.txt";
    }

    /**
     * Static singleton that stays null until setup runs, so callers must run setup before reaching
     * through it.
     */
    public static PodcastDownloads downloads = null;

    private final Context context;

    private PodcastDownloads (Context context) {
        this.context = context;
    }

    public static void setup (Context context) {
        downloads = new PodcastDownloads (context);
    }

    /**
     * Four hours in milliseconds, 14,400,000, which still fits in an int before being widened to
     * long.
     */
    final static long PODCAST_UPDATE_CHECK_FREQUENCY = 4 * 3600 * 1000;
    /**
     * One hour in milliseconds, 3,600,000; the retry time is stored as now minus 14,400,000 plus
     * 3,600,000, i.e. three hours back.
     */
    final static long UPDATE_RETRY_DELAY = 1 * 3600 * 1000;

    /**
     * Returns true on the first run, when nothing is stored, and whenever at least four hours have
     * passed since the stored time; it never updates the time except on the first run.
     */
    private boolean timeToCheckForUpdates()  {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String PREF_NAME = "Last checked podcasts for update";
        long last = preferences.getLong(PREF_NAME, 0);

        // The getLong default of 0 means "never checked", so the first run stores a backdated time
        // and checks right away. Example: at time T it stores T minus 3h; if nothing later records
        // success, the check at T+1h sees exactly 4h elapsed and is due again.
        if (last == 0) {
            long now = System.currentTimeMillis();
            setLastCheckTime (now - PODCAST_UPDATE_CHECK_FREQUENCY + UPDATE_RETRY_DELAY);
            logDebug ("First update check will be at " + new Date(now + UPDATE_RETRY_DELAY)); logDebug ("But updating NOW first of all.");
            return true;
        };
        long now = System.currentTimeMillis();
        // The comparison is strict, so exactly four hours counts as due. A stored time later than
        // now, after the clock was set back, gives a negative difference and blocks checks until
        // the clock passes it.
        if (now - last < PODCAST_UPDATE_CHECK_FREQUENCY)  {
            logDebug ("Next update check will be at " + new Date(last + PODCAST_UPDATE_CHECK_FREQUENCY));
            return false;
        };
        return true;
    }

    /**
     * The key literal must match the one in timeToCheckForUpdates and clearLastCheckTime. apply()
     * writes in the background, so a read soon after sees the new value in memory.
     */
    private void setLastCheckTime (long time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (context);
        SharedPreferences.Editor editor = preferences.edit ();
        String PREF_NAME = "Last checked podcasts for update";
        editor.putLong (PREF_NAME, time);
        editor.apply();
    }

    private void setLastCheckTime () {
        setLastCheckTime (System.currentTimeMillis());
    }

    /**
     * With the key removed, the next timeToCheckForUpdates takes the first-run branch and returns
     * true.
     */
    private void clearLastCheckTime () {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (context);
        SharedPreferences.Editor editor = preferences.edit ();
        String PREF_NAME = "Last checked podcasts for update";
        editor.remove (PREF_NAME);
        editor.apply();
    }

    /**
     * Stores now minus three hours, so the next check falls due one hour from now rather than
     * four.
     */
    private void setLastCheckTimeForRetry () {
        setLastCheckTime (System.currentTimeMillis () - PODCAST_UPDATE_CHECK_FREQUENCY + UPDATE_RETRY_DELAY);
    }

    /**
     * Holds only the most recently started Downloader; each due check replaces it.
     */
    Downloader downloader;

    /**
     * Returns at once when no check is due; otherwise the work runs on the executor, so this
     * returns before any result is known. The timestamp always uses the Context from setup, while
     * ctx goes only to the Downloader.
     */
    public void updateIfAppropriate (final Context ctx) {
        if (!timeToCheckForUpdates()) return;
        downloader = new Downloader(this, ctx);
        downloader.start();
    }

    /**
     * One update run. start queues runInBackground, which builds a DownAtom whose callback queues
     * handleIndexDownloadResult on the same static executor, so both steps run on one thread in
     * order.
     */
    static class Downloader {
        private final Context ctx;
        Task task;

        int queuedDownloads;
        private final PodcastDownloads podcastDownloads;

        /**
         * Written by Task on its background thread, hence volatile for readers on other threads.
         */
        volatile String lastExceptionMessage;
        volatile long lastModifiedDate;

        public final String getName () { return "Podcasts"; };

        void logDiagnostics (String msg) {
            logDebug (msg);
        }

        @Override
        public String toString () { return "PodcastDownloader"; }

        volatile int state;

        Downloader (PodcastDownloads podcastDownloads, Context ctx) {
            logDebug ("Created " + this);
            this.ctx = ctx;
            this.podcastDownloads = podcastDownloads;
        }

        /**
         * Hands the work to the shared single-thread executor, so runs from several Downloaders
         * never overlap and the caller's thread is never blocked.
         */
        public void start () {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    runInBackground ();
                }
            };
            executor.execute (runnable);
        }

        /**
         * Holds the Downloader and re-posts each result to the executor, so
         * handleIndexDownloadResult runs on the podcast thread whatever thread calls call.
         */
        private static class DownAtomIndexCallback extends DownAtom.CallbackFor<Downloader> {
            DownAtomIndexCallback (Downloader downloader) { super (downloader); };
            @Override
            public void call(final Downloader self, final DownAtom downatom, final int result) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        self.handleIndexDownloadResult (downatom, result);
                    }
                };
                executor.execute (runnable);
            };
        };

        private void runInBackground () {
            // The key is empty; Name's url and filename overrides ignore the key, so the request
            // still targets the podcast URL and file.
            Name name = new Name ("");
            EnumSet<DownAtom.Option> optionSet = EnumSet.of (DownAtom.Option.IF_MODIFIED);
            DownAtom downatom = new DownAtom (new Download.NameAndSize(name), optionSet, new DownAtomIndexCallback(this));
            downatom.execute ();
        }

        /**
         * The retry time is written first, so any result other than SUCCESS leaves a one-hour retry in
         * place. SUCCESS means done or not modified and moves the check forward by the full four hours.
         */
        private void handleIndexDownloadResult (DownAtom downatom, int result) {
            podcastDownloads.setLastCheckTimeForRetry();
            if (result == DownResult.SUCCESS) {
                Univ.podcastIndexHasBeenUpdated();
                podcastDownloads.setLastCheckTime();
            } else {
                // Logs the thread name, the request's name (printed as I(...) by Name.toString)
                // and the symbolic result so failed checks can be traced.
                String msg = Thread.currentThread().getName() + " " + downatom.request.name + " download result = " + DownResult.getName (result);
                logWarning (msg);
            };
        }

        /**
         * Static, so every Downloader shares one worker thread. Names get a suffix only for later
         * threads, e.g. "PodcastDownloads", then "PodcastDownloads.1" when the executor replaces a
         * thread that died from an exception.
         */
        private static final Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            ThreadFactory tf = Executors.defaultThreadFactory();
            AtomicInteger serial = new AtomicInteger(0);
            @Override
            public Thread newThread(Runnable r) {
                Thread th = tf.newThread(r);
                int n = serial.getAndIncrement();
                th.setName("PodcastDownloads" + (n == 0 ? "" : "." + n));
                return th;
            }
        });

        /**
         * Keeps the connection, stream and file as fields so doInBackground can release them
         * whichever early return singleDownloadAttempt takes.
         */
        private class Task extends AsyncTask<Void, Void, Void> {
            HttpURLConnection connection = null;
            InputStream inputStream;
            RandomAccessFile outputFile;
            /**
             * Set only after the temporary file has been renamed onto the finished file.
             */
            protected boolean anyFileDownloaded = false;

            @Override
            protected void onPreExecute() {
                logDebug ("onPreExecute");
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                logDebug ("onPostExecute" );
            }

            /**
             * HTTP date format, e.g. "Tue, 3 Jun 2008 11:05:30 GMT", in English whatever the
             * device's language. The formatter is built per Task because SimpleDateFormat is not
             * thread-safe.
             */
            private DateFormat internetTimestampFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

            /**
             * UTC makes the formatted time match the literal 'GMT' suffix in the pattern.
             */
            private Task() {
                internetTimestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            /**
             * Stream, connection and file are closed here whatever singleDownloadAttempt returned.
             */
            @Override
            protected Void doInBackground(Void... arg0) {
                downloadInBackground();
                // Close failures are ignored because the download result has already been decided.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException exc) {
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }

                // Null when singleDownloadAttempt closed the file itself; non-null only after an
                // early return left it open.
                if (outputFile != null) {
                    try {
                        outputFile.close();
                    } catch (IOException exc) {
                    }
                }

                return null;
            }

            /**
             * The retry time is written before the attempt, so an interrupted run still leaves a
             * one-hour retry. Success, or a positive result such as the HTTP status returned from
             * the switch default (e.g. 404), moves the check to the full four hours; any other
             * result keeps the retry.
             */
            void downloadInBackground() {
                logDebug ("Downloading podcasts.");
                podcastDownloads.setLastCheckTimeForRetry();
                int result = singleDownloadAttempt (true);
                logDebug ("singleDownloadAttempt returned " + result);
                if (result != DownResult.SUCCESS) {
                    if (result > 0) {
                        podcastDownloads.setLastCheckTime();
                    }
                } else {
                    podcastDownloads.setLastCheckTime();
                }
            }

            // Returns SUCCESS when done or not modified, otherwise an HTTP status code or a negative error code.
            int singleDownloadAttempt(boolean use_if_modified_since) {
                String urlString = PodcastFileURL();
                File incomplete = PodcastFiles.incomingFilename();
                File completed = PodcastFiles.downloadedFilename();

                // Without a usable directory it reports SUCCESS without contacting the server, so
                // downloadInBackground records a full four-hour interval.
                if (incomplete == null) {
                    return DownResult.SUCCESS;
                }

                logDiagnostics("Starting " + urlString);

                URL url;

                try {
                    url = new URL(urlString);
                } catch (java.net.MalformedURLException exc) {
                    logDiagnostics("Invalid URL.");
                    return DownResult.INVALID_URL;
                }

                try {
                    // Mode "rw" creates the file if missing and keeps any earlier contents; those
                    // are cleared only on HTTP 200.
                    outputFile = new RandomAccessFile(incomplete, "rw");
                } catch (java.io.FileNotFoundException exc) {
                    logDiagnostics("Cannot create file.");
                    return DownResult.CREATE_OUTPUT_FILE;
                }

                try {
                    connection = (HttpURLConnection) url.openConnection();
                    // Read and connect timeouts are 60 s each; a timeout surfaces as an
                    // IOException and becomes NETWORK_ERROR.
                    connection.setReadTimeout(60000 /* milliseconds */);
                    connection.setConnectTimeout(60000 /* milliseconds */);
                    connection.setRequestMethod("GET");

                    if (use_if_modified_since) {
                        // lastModified() is 0 when the finished file does not exist yet, so the
                        // first download is sent without If-Modified-Since.
                        long last_modified_time = completed.lastModified();
                        if (last_modified_time != 0) {
                            // The file's time was set from the server's Last-Modified on the
                            // previous download, plus 60 ms here. Example: 1,000,000 ms becomes
                            // 1,000,060 ms, and the formatter drops the milliseconds, printing
                            // whole seconds.
                            String if_modified_since = internetTimestampFormat.format(new Date(last_modified_time + 60));
                            connection.setRequestProperty("If-Modified-Since", if_modified_since);
                        }
                    }

                    connection.connect();

                    int response = connection.getResponseCode();

                    // 200 truncates the temporary file so leftovers from an earlier partial run
                    // are discarded; 304 counts as success and leaves both files untouched; any
                    // other status is returned as is.
                    switch (response) {
                        case HttpURLConnection.HTTP_OK:
                            outputFile.seek(0);
                            outputFile.setLength(0);
                            break;
                        case HttpURLConnection.HTTP_NOT_MODIFIED:
                            return DownResult.SUCCESS;
                        default:
                            logDebug("HTTP response: " + response);
                            return response;
                    }
                } catch (java.io.IOException exc) {
                    logDiagnostics(exc.getMessage());
                    lastExceptionMessage = exc.getMessage();
                    return DownResult.NETWORK_ERROR;
                }

                // getLastModified() returns 0 when the server sends no Last-Modified header, and
                // that 0 is then stamped on the file.
                lastModifiedDate = connection.getLastModified();

                try {
                    inputStream = connection.getInputStream();
                } catch (java.io.IOException exc) {
                    logDebug(exc.getMessage());
                    return DownResult.READ_STREAM;
                }

                // Copies in 16 KiB chunks; read returns -1 at end of stream, which ends the loop.
                final int BUFLEN = 16 * 1024;

                byte[] buffer = new byte[BUFLEN];

                while (true) {
                    int nread;

                    try {
                        nread = inputStream.read(buffer);
                    } catch (java.io.IOException exc) {
                        logDebug(exc.getMessage());
                        return DownResult.READ_STREAM;
                    }

                    if (nread < 0) break;

                    try {
                        outputFile.write(buffer, 0, nread);
                    } catch (java.io.IOException exc) {
                        logDebug(exc.getMessage());
                        // Any write failure is reported as DISK_FULL, whatever its cause.
                        return DownResult.DISK_FULL;
                    }
                }

                try {
                    // Closing before the rename flushes the data and releases the handle.
                    // outputFile is nulled on both paths so doInBackground does not close it
                    // again.
                    outputFile.close();
                } catch (java.io.IOException exc) {
                    logDebug(exc.getMessage());
                    outputFile = null;
                    return DownResult.DISK_FULL;
                }

                outputFile = null;

                // The old copy is deleted first because File.renameTo may fail when the target
                // exists. If the rename then fails, the old copy is already gone and the temporary
                // file remains.
                completed.delete();

                if (! incomplete.renameTo(completed)) {
                    logDiagnostics("Cannot rename file.");
                    return DownResult.RENAME_FILE;
                }

                // Stamps the server's Last-Modified on the file so the next conditional request
                // can send it back.
                completed.setLastModified (lastModifiedDate);

                anyFileDownloaded = true;

                return DownResult.SUCCESS;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////    Name ZONE                                                                           ////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static class Name extends Download.Name {
        /**
         * The key is stored by Download.Name, while url and filename below ignore it and always
         * resolve to the podcast index.
         */
        Name (final String key) {
            super(Download.Type.PODCAST, key);
        }

        @Override
        public URL url () {
            try {
                return new URL(PodcastFileURL());
            } catch (java.net.MalformedURLException exc) {
                return null;
            }
        };

        @Override
        public File filename () {
            return PodcastFiles.downloadedFilename();
        };

        @Override
        public String toString () {
            // For the empty key used by runInBackground this prints "I()".
            return "I(" + this.key + ")";
        }
    };
}
