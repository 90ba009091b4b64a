/*
 * Entry point for music downloads and daily update checks, and setup must run first. setup creates
 * the static instance and sets up MusicDownloadsDirect, which handles request and
 * runningStatusForFilename; cancel, remove and status calls go to the Base stored in each ConvID.
 * perhapsCheckForUpdates runs CheckForUpdates about once a day. That check sends a HEAD request
 * per downloaded file on a background task and saves the names whose server date is newer, plus
 * the check time, in default SharedPreferences. NameAndSize and Name convert space-separated
 * "name=size" strings to and from Download.NameAndSize audio items.
 */
package com.zensanex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class MusicDownloads {

    /**
     * Null until setup runs; CheckForUpdates and MusicDownloadDates call MusicFileURL through it.
     */
    public static MusicDownloads downloads;

    // Single background thread, named "MusicDownloads", then "MusicDownloads.1" and so on
    public static final Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        ThreadFactory tf = Executors.defaultThreadFactory();
        AtomicInteger serial = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = tf.newThread(runnable);
            int n = serial.getAndIncrement();
            // CLASSNAME is a compile-time constant, so it can be used here before its declaration
            // further down.
            thread.setName(CLASSNAME + (n != 0 ? "." + n : ""));
            return thread;
        }
    });

    final Context context;

    private MusicDownloads(Context c) { context = c; }

    public static void setup(Context c) {
        downloads = new MusicDownloads(c);
        MusicDownloadsDirect.setup(c);
    }

    public final static String CHUNKS_REQUEST_NAME = "chunks";


    /**
     * Remembers which Base produced the download, so cancelDownload, removeDownloadFromManager and
     * updateAndReturnStatusFor reach the right implementation.
     */
    static abstract class ConvID {
        final Base source;
        protected ConvID(Base base) { source = base; }
    }

    enum Purpose { ForDownload, ForUpdate }

    abstract static class Status {
        abstract boolean inProgress();
        abstract boolean succeeded();
        abstract boolean failed();
        abstract boolean diskFull();
        abstract String failureReason();
        abstract String progressMessage();
        abstract int percentage();
        abstract boolean canOfferRetry();
        abstract ConvID getConvID();
        @Override
        public abstract String toString();
    }

    public void cancelDownload(ConvID convID) {
        convID.source.cancelDownload(convID);
    }

    public void removeDownloadFromManager(ConvID convID) {
        convID.source.removeFromManager(convID);
    }

    public Status runningStatusForFilename(String filename) {
        return MusicDownloadsDirect.downloads.runningStatusForFilename(filename);
    }

    public Status updateAndReturnStatusFor(ConvID convID) {
        return convID.source.updateAndReturnStatusFor(convID);
    }

    public ConvID request(String request, String fileSetDescription) {
        return MusicDownloadsDirect.downloads.request(request, fileSetDescription);
    }

    static interface Base {
        void cancelDownload(ConvID convID);
        void removeFromManager(ConvID convID);
        Status updateAndReturnStatusFor(ConvID convID);
    }

    final static long UPDATE_CHECK_FREQUENCY = 24 * 60 * 60 * 1000;

    // check which files have a newer date
    public class CheckForUpdates {

        final Set<String> filesNeedingCheck;
        /**
         * A copy of the previously saved set, so the background loop can add to it; the
         * constructor then drops these names from filesNeedingCheck so they aren't queried again.
         */
        final Set<String> filesNeedingUpdate = new HashSet<>(MusicFiles.musicFiles.filesNeedingUpdate());
        boolean networkError = false;

        CheckForUpdates() {
            filesNeedingCheck = MusicFiles.musicFiles.downloadedFiles();
            filesNeedingCheck.removeAll(filesNeedingUpdate);
        }

        /**
         * AsyncTask runs only once, so each CheckForUpdates supports a single check();
         * perhapsCheckForUpdates builds a new instance each time.
         */
        private final CheckTask checkTask = new CheckTask();

        void check() {
            // With nothing to check, the task never runs and the last check time is not updated.
            if (filesNeedingCheck.isEmpty()) {
                return;
            }
            checkTask.execute();
        }

        private class CheckTask extends AsyncTask<Void, Void, Void> {

            @Override protected void onPreExecute() {
                logDebug("Files to be checked: " + MusicFiles.toString(filesNeedingCheck));
            }

            @Override
            protected void onPostExecute(Void nothing) {
                logDebug("Files needing update: " + MusicFiles.toString(filesNeedingUpdate));
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Saves the whole set, including names from earlier checks.
                editor.putStringSet("Files needing update", filesNeedingUpdate);
                editor.apply();

                if (networkError) {
                    // record an earlier check time so that we retry before too long
                    setLastCheckTime(System.currentTimeMillis() - UPDATE_CHECK_FREQUENCY + UPDATE_CHECK_RETRY);
                } else {
                    setLastCheckTime(System.currentTimeMillis());
                }
            }

            @Override
            protected Void doInBackground(Void... param) {
                for (String filename : filesNeedingCheck) {
                    logVerbose("Checking " + filename);
                    URL url = null;
                    try {
                        url = new URL(MusicDownloads.downloads.MusicFileURL(filename, Purpose.ForUpdate));
                    } catch (MalformedURLException x) {
                        // url remains null
                    }
                    if (url == null) continue;

                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("HEAD");
                        connection.connect();
                        int response = connection.getResponseCode();
                        // A non-200 reply skips the file without counting as a network error.
                        if (response != HttpURLConnection.HTTP_OK) continue;

                        long lastModifiedDate = connection.getLastModified();

                        logVerbose("check(" + filename + ") lastModifiedDate=" + lastModifiedDate + new Date(lastModifiedDate));
                        File f = MusicFiles.filenameWithinDownloads(filename);
                        // The server time must be strictly later than the local modification time;
                        // a null file is skipped.
                        if (f != null && lastModifiedDate > f.lastModified()) {
                            filesNeedingUpdate.add(filename);
                        }

                    } catch (IOException e) {
                        // Files after the failing one stay unchecked in this run, but names
                        // already added are still saved.
                        networkError = true;
                        break;                // once we get a network error, we `break` - i.e. the call isn't repeated for other files
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
                return null;
            }
        }
    }

    void perhapsCheckForUpdates() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastCheckedForUpdate = prefs.getLong("Last checked for update", 0);
        // With no stored time, this call only records now, so the first real check comes about
        // 86,400,000 ms later.
        if (lastCheckedForUpdate == 0) {
            setLastCheckTime(System.currentTimeMillis()); // avoid immediately checking if first called ...
            return;
        }

        long sinceLastCheck = System.currentTimeMillis() - lastCheckedForUpdate;
        if (sinceLastCheck < UPDATE_CHECK_FREQUENCY) return;

        new CheckForUpdates().check();

    }

    /**
     * shouldUseS3 returns false, so the prefix comes from UnivApplication.http__() and the audio
     * path, and the purpose picks the suffix. For example, "rain" gives ".../audio/rain-main.mp3"
     * for ForUpdate and "rain-latest.mp3" for ForDownload.
     */
    public String MusicFileURL(String name, Purpose purpose) {
        StringBuilder sb = new StringBuilder();

        if (shouldUseS3()) {
            sb.append(AMAZON_S3);
        } else {
            sb.append(UnivApplication.http__());
            sb.append("downloads.example/audio/");
        }
        sb.append(name);
        switch (purpose) {
            case ForDownload: sb.append("-latest"); break;
            case ForUpdate: sb.append("-main"); break;
        }
        sb.append(".mp3");

        return sb.toString();
    }

    private final boolean shouldUseS3() {
        return false;
    }
    private static final String AMAZON_S3 = "https://cdn.example/";

    /**
     * 3,600,000 ms; with UPDATE_CHECK_FREQUENCY it back-dates the stored time after a network
     * error.
     */
    static final long UPDATE_CHECK_RETRY = 60 * 60 * 1000;    // only check an hour later if the check fails

    private void setLastCheckTime(long lastCheckTime) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // apply() updates the in-memory preferences at once, so an immediate
        // perhapsCheckForUpdates sees the new time.
        editor.putLong("Last checked for update", lastCheckTime);
        editor.apply();
        logDebug("Next update check at " + new Date(lastCheckTime + UPDATE_CHECK_FREQUENCY));
    }

    private static void logDebug(String s) { Log.d(CLASSNAME, s); }
    private static void logInfo(String s) { Log.i(CLASSNAME, s); }
    private static void logError(String s) { Log.e(CLASSNAME, s); }
    private static void logWarning(String s) { Log.w(CLASSNAME, s); }
    private static void logVerbose(String s) { Log.v(CLASSNAME, s); }
    private final static String CLASSNAME = "MusicDownloads";

    static class NameAndSize {
        // Parses "name" or "name=size"
        static Download.NameAndSize fromString(String s) {
            // Splits at the first '=': "a" gives size 0 and "a=120" gives 120, while a non-numeric
            // size makes parseLong throw NumberFormatException.
            int equals = s.indexOf('=');
            Name name;
            long size;
            if (equals < 0) {
                name = new Name(s);
                size = 0;
            } else {
                name = new Name(s.substring(0, equals));
                size = Long.parseLong(s.substring(equals + 1), 10);
            }
            return new Download.NameAndSize(name, size);
        }

        static Download.NameAndSize[] arrayFromString(String s) {
            // Splits on single spaces, so "a  b" yields an empty middle entry, and "" yields one
            // entry with an empty key, which Name.isAudioIndex reports as the audio index.
            return fromStrings(s.split(" "));
        }

        static Download.NameAndSize[] fromStrings(String[] strings) {
            int length = strings.length;
            Download.NameAndSize[] result = new Download.NameAndSize[length];
            for (int i = 0; i < length; i++) {
                result[i] = fromString(strings[i]);
            }
            return result;
        }

        static String namesOnly(Download.NameAndSize[] items) {
            StringBuilder sb = new StringBuilder(items.length * 30);
            String separator = "";
            for (Download.NameAndSize item : items) {
                sb.append(separator);
                sb.append(item.name.key);
                separator = " ";
            }
            return sb.toString();
        }

        /**
         * Inverse of arrayFromString, except that sizes of 0 or less are dropped: a with 5 and b
         * with 0 give "a=5 b".
         */
        static String namesAndSizes(Download.NameAndSize[] items) {
            StringBuilder sb = new StringBuilder(items.length * 40);
            String separator = "";
            for (Download.NameAndSize item : items) {
                sb.append(separator);
                sb.append(item.name.key);
                if (item.size > 0) {
                    sb.append('=');
                    sb.append(item.size);
                }
                separator = " ";
            }
            return sb.toString();
        }

        static Download.NameAndSize MultipleChunkRequest(Download.NameAndSize[] items) {
            return new Download.NameAndSize(new Name(CHUNKS_REQUEST_NAME), totalSizeOfChunks(items), true);
        }

        // Adds 20 bytes per chunk to the chunk sizes
        static long totalSizeOfChunks(Download.NameAndSize[] items) {
            // Sizes 100 and 200 give (100 + 20) + (200 + 20) = 340; an empty array gives 0.
            long total = 0;
            for (Download.NameAndSize item : items) {
                total += item.size + 20;
            }
            return total;
        }
    }

    /**
     * An AUDIO item whose URL and local file both come from UnivAudio using the key.
     */
    static class Name extends Download.Name {
        Name(String key) {
            super(Download.Type.AUDIO, key);
        }

        @Override
        public URL url() {
            try {
                return new URL(UnivAudio.soupURL(key));
            } catch (MalformedURLException e) {
                // A malformed URL yields null instead of an exception, so callers get null here.
                return null;
            }
        }

        @Override
        public File filename() {
            return UnivAudio.soupFile(key);
        }

        @Override
        public boolean isAudioIndex() {
            return key.equals("");
        }

        @Override
        public String toString() {
            return "S(" + key + ")";
        }
    }

}
