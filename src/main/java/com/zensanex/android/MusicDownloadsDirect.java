/*
 * Downloads music files over HTTP on background tasks, writing each into an incoming file and
 * renaming it into the downloads location when complete. Interrupted files can be resumed with
 * Range and If-Range requests keyed by an ETag saved beside the partial file. A single instance
 * created by setup owns an index of one Downloader per filename; request builds and starts a
 * Downloader, and callers poll Status snapshots through a ConvID or a filename. The background
 * Task changes state only through the Downloader's synchronized setters. It shares a lock with
 * cancel() so the output file is never closed in the middle of a write, and every state change is
 * also appended as a timestamped line to a shared diagnostic buffer.
 */
package com.zensanex.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeMap;

public class MusicDownloadsDirect implements MusicDownloads.Base {

    private static void logDebug(String msg) {
        Log.d("MusicDownloadsDirect", msg);
    }

    private static void logInfo(String msg) {
        Log.i("MusicDownloadsDirect", msg);
    }

    private static void logError(String msg) {
        Log.e("MusicDownloadsDirect", msg);
    }

    private static void logWarning(String msg) {
        Log.w("MusicDownloadsDirect", msg);
    }

    private static void logVerbose(String msg) {
        Log.v("MusicDownloadsDirect", msg);
    }

    /**
     * Shared by every Downloader: logDiagnostics appends to it while holding the buffer's own
     * monitor, and diagnostics returns the whole accumulated text.
     */
    public static StringBuffer diagnosticLog = new StringBuffer();

    public static String diagnostics() {
        return diagnosticLog.toString();
    }

    /**
     * Set by setup. Each ConvID hands this field to its superclass as its source, and
     * Status.removeConversationFromDownloadManager calls back through that source.
     */
    public static MusicDownloadsDirect downloads = null;

    private final Context context;

    /**
     * Constructing a Downloader puts it here under its filename, replacing any earlier entry for
     * that name. start uses the key set to decide which incoming files to keep.
     */
    private TreeMap<String /*filename*/, Downloader> downloaderIndex = new TreeMap<String, Downloader> ();

    private MusicDownloadsDirect(Context c) {
        context = c;
    }

    public static void setup(Context c) {
        downloads = new MusicDownloadsDirect(c);
    }

    /**
     * Returns null when no Downloader is registered under the name; otherwise it returns a fresh
     * snapshot taken under that Downloader's lock.
     */
    public Status runningStatusForFilename(String filename) {
        Downloader downloader = downloaderIndex.get(filename);
        if (downloader == null)
            return null;
        return downloader.updateAndReturnStatus();
    }

    /**
     * The Downloader constructor registers it in the index and derives its URL and file paths from
     * the filename. The returned ConvID wraps the Downloader directly, so status stays readable
     * after removeFromManager.
     */
    public MusicDownloads.ConvID request(String filename, String webURL) {
        Downloader downloader = new Downloader(filename);
        downloader.start();
        return ConvID.fromDownloader(downloader);
    }

    public MusicDownloads.Status updateAndReturnStatusFor(MusicDownloads.ConvID convoForId) {
        // The ID must be one produced by this class; any other subtype makes the cast throw
        // ClassCastException.
        ConvID convID = (ConvID)convoForId;
        return convID.downloader.updateAndReturnStatus();
    }

    public void cancelDownload(MusicDownloads.ConvID dmDownloadID) {
        ConvID convID = (ConvID)dmDownloadID;
        // Does nothing once the download has succeeded or failed, because both outcomes clear the
        // Downloader's task.
        convID.downloader.cancel();
    }

    public void removeFromManager(MusicDownloads.ConvID idToRemove) {
        ConvID convID = (ConvID)idToRemove;
        // Removes only the index entry for the identifier. The ConvID still holds its Downloader,
        // so updateAndReturnStatusFor keeps working afterwards.
        convID.downloader.removeFromIndex();
    }

    /**
     * fromDownloader creates a new wrapper on every call, including each Status snapshot, so
     * several ConvID objects can refer to the same Downloader.
     */
    static class ConvID extends MusicDownloads.ConvID {
        final Downloader downloader;

        private ConvID(Downloader dl) {
            super(downloads);
            downloader = dl;
        }

        public static ConvID fromDownloader(Downloader dl) {
            return new ConvID(dl);
        }

        @Override
        public String toString() {
            // For a download named song.mp3 this gives (=song.mp3=).
            return "(="+  downloader.getName() + "=)";
        }
    }

    /**
     * A snapshot copied from a Downloader inside its synchronized updateAndReturnStatus, so state
     * and cause come from one moment relative to the synchronized setters. Progress counters are
     * written outside that lock and may be slightly newer or older.
     */
    static class Status extends MusicDownloads.Status {
        static final int FAILED        = -1;
        static final int NOSTATUS      = 0;
        static final int COMPLETED     = 1;
        static final int CONNECTING    = 2;
        static final int DOWNLOADING   = 3;
        static final int RETRYING      = 4;

        Status(Downloader dl) {
            state = dl.state;
            cause = dl.failure;
            iBytes = dl.bytesReceived;
            nBytes = dl.contentLength;
            // The final path is reported even while the file is still downloading into the
            // incoming location.
            localUri = dl.downloadFilename.toString();
            remoteURL = dl.URL;
            lastExceptionMessage = dl.lastExceptionMessage;
            id = ConvID.fromDownloader(dl);
        }

        MusicDownloads.ConvID id;
        MusicDownloads.ConvID getConvID() { return id; }

        int state;         // one of the state constants above
        int cause;         // failure code if failed
        long iBytes;        // progress in bytes
        long nBytes;        // total bytes
        String localUri;   // final file path
        String remoteURL;  // the URL we downloaded from
        String lastExceptionMessage;

        boolean isConnectedToDownloadManager;
        
        public boolean failed() {
            return state == FAILED;
        }

        public boolean canOfferRetry() {
            // Only failed downloads qualify, and DownResult decides which causes allow a retry.
            return state == FAILED && DownResult.canOfferRetry(cause);
        }

        public boolean diskFull() {
            // DISK_FULL is the write-error cause, which this code treats as lack of space.
            return state == FAILED && cause == DownResult.DISK_FULL;
        }

        // message suitable for showing a toast

        public String failureReason() {
            // Returns an empty message for any state other than FAILED.
            if (state != FAILED) {
                return "";
            }
            // The suffix is used only by the network and read-stream messages. A message of
            // timeout, for example, yields Cannot connect (timeout). followed by the advice line.
            String s = "";
            if (lastExceptionMessage != null) {
                s = " (" + lastExceptionMessage + ").";
            } else {
                s = ".";
            }
            switch (cause) {
                case DownResult.CREATE_OUTPUT_FILE:
                    return "Cannot create the audio file.";
                case DownResult.INVALID_URL:
                    return "Invalid URL.";
                case DownResult.DOWNLOAD_NO_FILE_ACCESS:
                    return "No permission to save files.";
                case DownResult.NETWORK_ERROR:
                    return "Cannot connect" + s + "\n\nPlease check your Internet connection.";
                case DownResult.READ_STREAM:
                    return "Download error" + s + "\n\nPlease check your Internet connection.";
                case DownResult.DISK_FULL:
                    return "Not enough storage space for the file.";
                case DownResult.RENAME_FILE:
                    return "Cannot move the downloaded file into place.";
                case DownResult.CANCELLATION:
                    return "Cancelled.";
                default:
                    // Raw HTTP statuses returned by singleDownloadAttempt end up here. For
                    // example, a 404 response gives Unknown error: 404.
                    return "Unknown error: " + cause;
            }
        }

        // message describing the current state

        public String progressMessage() {
            switch (state) {
                case NOSTATUS:
                    return "Waiting to start.";
                case COMPLETED:
                    return "Completed.";
                case CONNECTING:
                    return "Connecting.";
                case DOWNLOADING:
                    return "Downloading.";
                case RETRYING:
                    return "Waiting to retry.";
                case FAILED:
                    // A cancellation is recorded as FAILED with the CANCELLATION cause, so it is
                    // told apart here.
                    if (cause == DownResult.CANCELLATION)
                        return "Cancelled.";
                    else
                        return "Failed.";
                default:
                    return "";
            }
        }

        public boolean succeeded() { return state == COMPLETED; }

        /**
         * Returns -1 (indeterminate) before any bytes can be counted, 0 for failures and 100 for
         * completion. The other states are computed from the byte counters.
         */
        public int percentage() {
            if (state == NOSTATUS || state == CONNECTING)
                return -1;
            if (state == FAILED)
                return 0;
            if (state == COMPLETED)
                return 100;
            double a = iBytes, b = nBytes;
            // Rounds to the nearest percent and caps at 100, giving 0 when either count is unknown
            // or zero. With 250 of 1000 bytes: (25000 + 500) / 1000 = 25.5, truncated to 25. With
            // 999 of 1000 bytes: 100.4, truncated to 100. The initial contentLength of -1 gives 0.
            double r = (a <= 0 || b <= 0 ? 0 : (a >= b ? 100 : (a * 100 + b/2)/b));
            return (int)r;
        }

        /**
         * True for NOSTATUS, CONNECTING, DOWNLOADING, RETRYING and any unrecognised state value.
         */
        public boolean inProgress() { return state != FAILED && state != COMPLETED; }

        long timestamp;

        public String toString() {
            return "Status-" + id + " " + textualStatusAndReason() + " " + remoteURL
            + " " + iBytes + "/" + nBytes + " = " + localUri;
        }

        /**
         * Short token used by toString for log lines. An unrecognised state prints as its number
         * followed by the cause in parentheses.
         */
        private String textualStatusAndReason() {
            if (state == COMPLETED) return "COMPLETED";
            if (state == NOSTATUS) return "STARTING";
            if (state == CONNECTING) return "CONNECTING";
            if (state == DOWNLOADING) return "DOWNLOADING(" + iBytes + "/" + nBytes + ")";
            if (state == RETRYING) return "RETRYING";
            if (state != FAILED) return state + "(" + cause + ")";
            // Causes not listed below, such as raw HTTP statuses, stay as their number.
            String reason = "" + cause;
            switch (cause) { // keep in sync with DownResult
                case DownResult.CREATE_OUTPUT_FILE: reason = "file_create"; break;
                case DownResult.INVALID_URL: reason = "bad_url"; break;
                case DownResult.DOWNLOAD_NO_FILE_ACCESS: reason = "no_permission"; break;
                case DownResult.NETWORK_ERROR: reason = "network_error"; break;
                case DownResult.READ_STREAM: reason = "read_error"; break;
                case DownResult.DISK_FULL: reason = "write_error"; break;
                case DownResult.RENAME_FILE: reason = "rename_error"; break;
                case DownResult.CANCELLATION: reason = "cancelled"; break;
            }
            if (lastExceptionMessage != null) {
                reason = reason + "[" + lastExceptionMessage + "]";
            }
            return "FAILED(" + reason + ")";
        }

        /**
         * Calls removeFromManager at most once per snapshot, because the flag is cleared after the
         * call.
         */
        void removeConversationFromDownloadManager() {
            if (isConnectedToDownloadManager) {
                id.source.removeFromManager(id);
                isConnectedToDownloadManager = false;
            }
        }
    }

    /**
     * One instance per request, owned by the index until removed. Its volatile fields are written
     * by the background Task and read by other threads through Status snapshots.
     */
    class Downloader {
        final String identifier;
        final String URL;
        final File incomingFilename;   // within the incoming dir
        final File downloadFilename;   // within the downloads dir
        final File etagFilename;        // file for storing the ETag
        /**
         * Holds one of the Status constants and starts at 0, which is NOSTATUS.
         */
        volatile int state;
        volatile int failure;            // enum DownResult
        volatile String lastExceptionMessage;
        volatile long bytesReceived;
        /**
         * Set to -1 by the constructor to mean unknown. When a Content-Length header arrives it
         * becomes the full file size, including bytes already on disk before a resumed range.
         */
        volatile long contentLength;
        volatile long lastModifiedDate;
        /**
         * Loaded from the ETag file when the download starts and replaced by each response's ETag
         * header, which can be null. closeOutputFileForContinuation persists this value.
         */
        volatile String eTag;
        Task task;                      // null on failure or once completed
        /**
         * Each instance has its own formatter, set to UTC in the constructor. It is only used
         * inside the diagnosticLog lock.
         */
        private DateFormat timestampFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        public final String getName() {
            return identifier;
        }

        /**
         * Clearing task makes any later cancel() a no-op.
         */
        synchronized void setFailure(int code) {
            logError("Status = " + code);
            logDiagnostics("Terminated: " + DownResult.getName(code));
            state = Status.FAILED;
            failure = code;
            task = null;
        }

        /**
         * Registration happens here, so merely constructing a Downloader replaces the index entry
         * for its name. The ETag file is the incoming path with .etag appended; for example, an
         * incoming path X gives X.etag.
         */
        Downloader(String name) {
            timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            identifier = name;
            URL = MusicDownloads.downloads.MusicFileURL(name, MusicDownloads.Purpose.ForDownload);
            incomingFilename = MusicFiles.filenameWithinIncoming(name);
            downloadFilename = MusicFiles.filenameWithinDownloads(name);
            etagFilename = new File(incomingFilename.getPath() + ".etag");
            logError(etagFilename.getPath());
            downloaderIndex.put(name, this);
            // Unknown length; percentage treats it as 0 until a Content-Length header is seen.
            contentLength = -1;
            logDebug("Created " + this);
        }

        void logDiagnostics(String msg) {
            // The lock keeps the appends for one line together, so lines logged from different
            // threads do not interleave, and the formatter is used by one thread at a time.
            synchronized (diagnosticLog) {
                String ts = timestampFormat.format(new Date());
                diagnosticLog.append(ts).append(' ').append(identifier)
                    .append(": ").append(msg).append('\n');
            }
        }

        /**
         * Clearing task makes a later cancel() a no-op.
         */
        synchronized void setSuccess() {
            logDiagnostics("Completed.");
            state = Status.COMPLETED;
            task = null;
        }

        synchronized void setConnecting() {
            logDiagnostics("Connecting.");
            state = Status.CONNECTING;
        }

        synchronized void setDownloading() {
            logDiagnostics("Downloading.");
            state = Status.DOWNLOADING;
        }

        synchronized void setRetrying() {
            logDiagnostics("Retrying.");
            state = Status.RETRYING;
        }

        /**
         * Produces two diagnostic lines: Cancelled. here, then the termination line written by
         * setFailure.
         */
        synchronized void setCancelled() {
            logDiagnostics("Cancelled.");
            // Using state==FAILED, failure==CANCELLED seems ugly somehow but it works
            setFailure(DownResult.CANCELLATION);
        }

        @Override
        public String toString() {
            return "Downloader(" + identifier + "," + URL + ","
                + (incomingFilename == null ? "*" : incomingFilename)
                + ")";
        }

        /**
         * Synchronized so the snapshot cannot interleave with a state setter.
         */
        public synchronized Status updateAndReturnStatus() {
            return new Status(this);
        }

        // Runs the download off the UI thread
        private class Task extends AsyncTask<Void, Void, Void> {
            /**
             * outputFile is non-null only while the file is open. It is shared between the
             * background thread and cancel(), and it is closed or written only while holding
             * cancellationSync.
             */
            RandomAccessFile outputFile;
            InputStream inputStream;
            HttpURLConnection connection = null;
            long bytesDownloadedThisTime; // used to rule out endless retries
            /**
             * Volatile so that the unlocked check made after connecting sees a cancel() issued
             * from another thread.
             */
            volatile boolean cancelled;
            final Object cancellationSync = new Object();

            /**
             * Setting the flag and closing the file under the lock means the write loop either
             * finishes its current write first or sees the flag before writing again. setCancelled
             * is called afterwards, outside this lock.
             */
            void cancel() {
                synchronized (cancellationSync) {
                    cancelled = true;
                    closeOutputFileForContinuation();
                }
                setCancelled();
            }

            /**
             * The field is cleared even if close fails, but the ETag is saved only after a
             * successful close. That ETag comes from the latest response, so a later start can
             * resume against it.
             */
            private void closeOutputFileForContinuation() {
                if (outputFile != null) {
                    boolean closedOK = false;
                    try {
                        outputFile.close();
                        closedOK = true;
                    }
                    catch (IOException e) { }
                    outputFile = null;
                    // rather than mark the file as definitely partially downloaded,
                    // just update our local copy of the eTag, so if we are later
                    // called to download that file we will ask for a resumption using
                    // that latest eTag
                    if (closedOK && eTag != null) {
                        saveETag(eTag);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                logDebug("onPreExecute");
            }

            @Override
            protected void onPostExecute(Void result) {
                logDebug("onPostExecute");
            }

            @Override
            protected Void doInBackground(Void... unused) {
                // The final state is already set by the time cleanup runs. Cleanup runs after
                // every outcome.
                downloadInBackground();
                // cleanup
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException e) { }
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                // the cancelled flag is for the UI thread
                synchronized (cancellationSync) {
                    // After a successful rename outputFile is already null, so this does nothing.
                    // After a failure part-way through, it closes the partial file and saves the
                    // ETag so a later download can resume.
                    closeOutputFileForContinuation();
                }
                return null;
            }

            /**
             * Each pass makes one attempt. A 416 response gets one immediate attempt with no
             * range, and read or connection errors may sleep and retry. Trace: a NETWORK_ERROR on
             * the first attempt sets retries to 6, increments it to 7 and breaks. Three
             * READ_STREAM results in a row count 1 and 2 (each followed by a retry) and then 3,
             * which breaks.
             */
            void downloadInBackground() {
                logVerbose("Downloading " + URL);
                // A missing or unreadable ETag file gives null, so the first attempt starts a
                // fresh download.
                eTag = getETag();
                logDebug("Saved eTag = " + (eTag != null ? eTag : "NONE"));
                int retries = 0;
                int code;
                boolean downloadEntireFile = true;
                while (true) {
                    code = singleDownloadAttempt();
                    logDebug("singleDownloadAttempt returned " + code);
                    if (code == 416) {
                        // Range Not Satisfiable: drop the partial file and retry once without a range
                        logWarning("Range not accepted, trying to download whole file.");
                        logDiagnostics("Ranges not accepted, retrying.");
                        // Deleting the incoming file makes the next attempt open an empty file.
                        // Its length is then zero, so no Range header is sent even though the
                        // in-memory eTag is still set.
                        incomingFilename.delete();
                        etagFilename.delete();
                        code = singleDownloadAttempt();
                    }
                    // a network error on the very first attempt is not retried
                    if (downloadEntireFile && code == DownResult.NETWORK_ERROR)
                        retries = 6;
                    // An attempt that received more than a million bytes resets the counter, so
                    // only consecutive attempts with little progress use up the limit.
                    if (bytesDownloadedThisTime > 1000000)
                        retries = 0;
                    // Only connection and read errors are retried, at most twice in a row, with 10
                    // seconds between attempts. Every other code, including SUCCESS, leaves
                    // the loop.
                    if (code == DownResult.READ_STREAM || code == DownResult.NETWORK_ERROR) {
                        ++retries;
                        logWarning("Retrying after error " + code);
                        if (retries <= 2) {
                            // wait a while before retrying
                            setRetrying();
                            try {
                                Thread.sleep(10000);
                            }
                            catch (InterruptedException e) { }
                            downloadEntireFile = false;
                        }
                        else
                            break;
                    }
                    else break;
                }
                // Only SUCCESS from singleDownloadAttempt succeeds; every other code ends as a
                // failure with that cause.
                if (code == DownResult.SUCCESS) {
                    setSuccess();
                    return;
                }
                if (code == DownResult.DISK_FULL) {
                    // since we're out of space, assume that less is more
                    MusicFiles.removeIncomingFilesExcept(null);
                }
                setFailure(code);
            }

            /**
             * Returns a DownResult code, or the raw HTTP status for responses other than 200 and
             * 206. It opens the output file, connects with an optional range, positions the file
             * according to the response, streams the body in 16 KiB chunks, then closes and
             * renames the file.
             */
            int singleDownloadAttempt() {
                bytesDownloadedThisTime = 0;
                logDiagnostics("" + (eTag != null ? "Resuming " : "Starting ") + URL);
                URL url;
                try {
                    url = new URL(URL);
                }
                catch (MalformedURLException e) {
                    logDiagnostics("Invalid URL.");
                    return DownResult.INVALID_URL;
                }
                // leave outputFile variable as null unless the file is really open
                try {
                    // Mode rw creates the file if it is missing and keeps existing content, which
                    // is what lets a partial file be resumed.
                    outputFile = new RandomAccessFile(incomingFilename, "rw");
                }
                catch (FileNotFoundException e) {
                    logDiagnostics("Cannot create file.");
                    return DownResult.CREATE_OUTPUT_FILE;
                }
                setConnecting();
                int responseCode;
                long seekPoint = 0;
                try {
                    connection = (HttpURLConnection)url.openConnection();
                    connection.setReadTimeout(60000 /* milliseconds */);
                    connection.setConnectTimeout(60000 /* milliseconds */);
                    connection.setRequestMethod("GET");
                    long size = 0;
                    // A range is requested only when there is both a saved ETag and a non-empty
                    // partial file. With 5000 bytes on disk the header is bytes=4999-, so the last
                    // stored byte is requested again. If-Range makes the server answer 200 with
                    // the whole file when the ETag no longer matches.
                    if (eTag != null) {
                        size = outputFile.length();
                        if (size > 0) {
                            connection.setRequestProperty("Range", "bytes=" + (size - 1) + "-");
                            connection.setRequestProperty("If-Range", eTag);
                        }
                    }
                    connection.connect();
                    responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        seekPoint = 0;
                        // On 200 the body starts from byte zero, so any partial data from an
                        // earlier attempt is discarded by rewinding and truncating the file. As in
                        // the write loop, the lock keeps cancel() from closing the file meanwhile.
                        synchronized (cancellationSync) {
                            if (cancelled) return DownResult.CANCELLATION;
                            outputFile.seek(0);
                            outputFile.setLength(0);
                        }
                        logDebug("Receiving whole file.");
                        logDiagnostics("Receiving whole file.");
                    }
                    else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        // Writing resumes at the requested range start; in the example above, byte
                        // 4999 is overwritten with the same position's data.
                        seekPoint = size - 1;
                        synchronized (cancellationSync) {
                            if (cancelled) return DownResult.CANCELLATION;
                            outputFile.seek(seekPoint);
                        }
                        String contentRange = connection.getHeaderField("Content-Range");
                        if (contentRange == null)
                            contentRange = "NONE";
                        logDebug("Content-Range: " + contentRange);
                        logDiagnostics("Content-Range: " + contentRange);
                    }
                    else {
                        // Logs up to the first 16384 bytes of the error body on one line, with
                        // newlines turned into | and carriage returns removed. The status code
                        // itself is returned as the result.
                        logDiagnostics("HTTP response: " + responseCode);
                        InputStream errorStream = connection.getErrorStream();
                        if (errorStream != null) {
                            int nRead;
                            byte[] b = new byte[16384];
                            try {
                                nRead = errorStream.read(b);
                            }
                            catch (IOException e) {
                                nRead = 0;
                            }
                            if (nRead < 0)
                                nRead = 0;
                            String details = new String(b, 0, nRead, Charset.forName("UTF-8"));
                            logDiagnostics("HTTP details: " + details.replace('\n', '|').replace("\r", ""));
                        }
                        return responseCode;
                    }
                }
                catch (IOException e) {
                    // Any I/O error before the body is read, including during connect, is reported
                    // as NETWORK_ERROR.
                    logDiagnostics(e.getMessage());
                    lastExceptionMessage = e.getMessage();
                    return DownResult.NETWORK_ERROR;
                }
                // A cancellation that arrives while connecting is noticed here at the latest, after
                // the response code has been read.
                if (cancelled) {
                    logDiagnostics("User cancellation request.");
                    return DownResult.CANCELLATION;
                }
                lastModifiedDate = connection.getLastModified();
                String contentLengthStr = connection.getHeaderField("Content-Length");
                if (contentLengthStr != null) {
                    // On a 206 response the header gives only the remaining bytes, so seekPoint is
                    // added to get the full size. For example, 995001 + 4999 = 1000000. Without
                    // the header, contentLength keeps its earlier value.
                    contentLength = Long.parseLong(contentLengthStr, 10);
                    logInfo("Content-Length = "  + contentLength);
                    contentLength += seekPoint;
                }
                // Progress counts bytes already on disk, so a resumed download does not restart
                // from zero.
                bytesReceived = seekPoint; 
                // Replaced by the header on every attempt, and becomes null if the header is
                // absent. A null value means nothing is saved for continuation.
                eTag = connection.getHeaderField("ETag");
                setDownloading();
                try {
                    inputStream = connection.getInputStream();
                }
                catch (IOException e) {
                    logDiagnostics(e.getMessage());
                    lastExceptionMessage = e.getMessage();
                    return DownResult.READ_STREAM;
                }
                int nRead;
                byte[] b = new byte[16384];
                // The cancellation check and the write share one lock with cancel(), so the file
                // cannot be closed between them. Any write failure is reported as DISK_FULL.
                while (true) {
                    try {
                        nRead = inputStream.read(b);
                    }
                    catch (IOException e) {
                        logDiagnostics(e.getMessage());
                        lastExceptionMessage = e.getMessage();
                        return DownResult.READ_STREAM;
                    }
                    // A negative read result marks the end of the body; only then does the code
                    // proceed to close and rename.
                    if (nRead < 0) break;
                    synchronized (cancellationSync) {
                        if (cancelled) {
                            logDiagnostics("User cancellation request.");
                            return DownResult.CANCELLATION;
                        }
                        try {
                            outputFile.write(b, 0, nRead);
                        }
                        catch (IOException e) {
                            logDiagnostics(e.getMessage());
                            lastExceptionMessage = e.getMessage();
                            return DownResult.DISK_FULL;
                        }
                    }
                    bytesReceived += nRead;
                    bytesDownloadedThisTime += nRead;
                }
                // A failure to close the file is also reported as DISK_FULL, since buffered data
                // may not have reached storage.
                synchronized (cancellationSync) {
                    if (cancelled) return DownResult.CANCELLATION; // cancel() has closed the file already
                    try {
                        outputFile.close();
                    }
                    catch (IOException e) {
                        logDiagnostics(e.getMessage());
                        outputFile = null;
                        lastExceptionMessage = e.getMessage();
                        return DownResult.DISK_FULL;
                    }
                    outputFile = null;
                }
                // this pathname might already exist
                downloadFilename.delete();
                // If the rename fails, the incoming file and its ETag file are left in place.
                if (! incomingFilename.renameTo(downloadFilename)) {
                    logDiagnostics("Cannot rename file.");
                    return DownResult.RENAME_FILE;
                }
                // The ETag file is removed only once the file has been moved into the downloads
                // location.
                etagFilename.delete(); // no longer needed
                return DownResult.SUCCESS;
            }
        }

        /**
         * This Downloader is already in the index, so its own incoming file is kept while those of
         * unindexed names are pruned. AsyncTask requires execute to be called from the main
         * thread.
         */
        public void start() {
            MusicFiles.removeIncomingFilesExcept(downloaderIndex.keySet());
            task = new Task();
            task.execute();
        }

        /**
         * Synchronized on the Downloader, like the setters that clear task. After success or
         * failure task is null and nothing happens.
         */
        public synchronized void cancel() {
            if (task != null)
                task.cancel();
        }

        /**
         * Removes whatever entry is stored under the name. If a newer Downloader for the same
         * filename has replaced this one, the newer entry is the one removed.
         */
        public void removeFromIndex() {
            downloaderIndex.remove(identifier);
        }

        void deleteETag() { etagFilename.delete(); }

        /**
         * Overwrites the file and writes each character as one byte (its low eight bits). Any
         * exception is ignored, so a failed save only means the next download starts from scratch.
         */
        void saveETag(String tag) {
            try {
                FileOutputStream out = new FileOutputStream(etagFilename, false);
                for (int i = 0, l = tag.length(); i < l; ++i)
                    out.write(tag.charAt(i));
                out.close();
                logDebug("Wrote eTag: " + tag);
            } catch (Exception e) { }
        }

        /**
         * Reads the file back one byte per character, which mirrors saveETag for characters below
         * 256. A missing or unreadable file returns null.
         */
        String getETag() {
            StringBuilder tag = new StringBuilder();
            int ch;
            try (FileInputStream in = new FileInputStream(etagFilename)) {
                while ((ch = in.read()) != -1)
                    tag.append((char)ch);
            } catch (Exception e) { return null; }
            String s = tag.toString();
            logDebug("Read eTag: " + s);
            return s;
        }

    }

}
