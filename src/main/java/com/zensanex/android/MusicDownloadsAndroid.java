package com.zensanex.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class MusicDownloadsAndroid implements MusicDownloads.Base
{
    static boolean directFromS3;
    
    static final long UPDATE_CHECK_FREQUENCY = 24L * 60L * 60L * 1000L;  // 1 day
    static final long UPDATE_CHECK_RETRY     =  1L * 60L * 60L * 1000L;  // 1 hour
        
    static final boolean INVESTIGATE_AMAZON = false;
    static        boolean useHTTPS           = true;
    
    /**
     * Creates the "downloads" singleton.
     * @param context A Context
     */
    static public void setup(Context context) {
        downloads = new MusicDownloadsAndroid(context);
    }
    
    private MusicDownloadsAndroid(Context context)
    {
        this.context = context;
        
        downloadManager = (DownloadManager) context
                   .getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver is registered on the given context and never unregistered here, so it lives
        // as long as that context.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logInfo("ACTION_DOWNLOAD_COMPLETE");
                // Every completion broadcast reloads the full status list rather than only the
                // finished download.
                convos.updateFromStatusList(retrieveStatusList());
                convos.processResults();
            }
        },   new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    /**
     * The singleton instance.
     */
    public static MusicDownloadsAndroid downloads;
    
    /**
     * Loads the downloads the DownloadManager currently knows about and processes any that
     * have finished.
     */
    public void startup() {
        convos.initFromStatusList(retrieveStatusList());
        logVerbose("" + convos);
        convos.processResults();
    }

    /**
     * Refreshes the status list from the DownloadManager.
     */
    public void updateStatus()
    {
        ArrayList<Status> fromDM = retrieveStatusList();
        // The list is fetched outside the lock; only the swap of fields is synchronized, so
        // callers never wait on the DownloadManager query.
        synchronized (this) {
            statuses = fromDM;
            needsUpdate = false;
            logInfo("updateStatus() got " + statuses.size() + " items.");
        }
    }
    
    /**
     * Details of the status of a given (ongoing or finished) request for a file.
     * @see MusicDownloads#getStatusList()
     */
    static class Status extends MusicDownloads.Status {
        Status() {}

        /**
         * Constructs a copy of another status.
         */
        Status(Status status) {
            id = status.id;
            this.status = status.status;
            this.reason = status.reason;
            timestamp = status.timestamp;
            iBytes = status.iBytes;
            nBytes = status.nBytes;
            localUri = status.localUri;
            remoteURL = status.remoteURL;
        }
        
        MusicDownloads.ConvID id;
        int status;
        int reason;
        long iBytes;
        long nBytes;
        long timestamp;
        String remoteURL;
        String localUri;
        
        // Internal states, used once the DownloadManager reports STATUS_SUCCESSFUL.
        /** This file has been copied from the downloads directory to its destination. */
        static final int DOWNLOAD_COPY_COMPLETED              = 2;
        /** This file has finished downloading, but has not been copied to its final destination. */
        static final int DOWNLOAD_COMPLETED_WITHOUT_COPY      = 3;
        /** This file is being copied from the downloads directory to its destination. */
        static final int DOWNLOAD_COPYING                     = 1;
        /** This file failed to copy from the downloads directory to its final destination. */
        static final int DOWNLOAD_COPY_FAILED                 = -1;
        /** No internal status has been set yet. */
        static final int NOSTATUS                             = 0;
        /** Failure reason: no permission to save files. */
        static final int DOWNLOAD_NO_FILE_ACCESS               = -2;
        
        
        
        // ---------------------------------------------------------------------------------------
        //  Public interface
        // ---------------------------------------------------------------------------------------

        /** @return true if and only if the request has failed; downloaded with errors */
        @Override
        public boolean failed()
        {
            if (this.is(DownloadManager.STATUS_FAILED)) return true;
    
            if (!this.is(DownloadManager.STATUS_SUCCESSFUL)) return false;
            // Both DOWNLOAD_COPY_FAILED and DOWNLOAD_NO_FILE_ACCESS are negative, so this test
            // treats either as a failure; any new failure code must stay at or below -1.
            return internalStatus <= DOWNLOAD_COPY_FAILED;
        }
    
        /** @return true if and only if the request has succeeded and is completely downloaded */
        @Override
        public boolean succeeded() {
            if (!this.is(DownloadManager.STATUS_SUCCESSFUL)) return false;
            // Both DOWNLOAD_COPY_COMPLETED (2) and DOWNLOAD_COMPLETED_WITHOUT_COPY (3) count as
            // success, so new success states must be numbered 2 or higher.
            return internalStatus>=DOWNLOAD_COPY_COMPLETED;
        }
    
        /** @return true if and only if the request has not finished and not failed */
        @Override
        public boolean inProgress() {
            // The DownloadManager status values are distinct bits, so OR-ing them and testing with
            // is() matches any one of the three states.
            if (this.is(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_PAUSED |
                    DownloadManager.STATUS_RUNNING)) return true;
            
            if (!this.is(DownloadManager.STATUS_SUCCESSFUL)) return false;
            // A finished download is still in progress while its copy runs in the background.
            return internalStatus == DOWNLOAD_COPYING;
        }

        /** @return true if and only if disk is full */
        @Override
        public boolean diskFull() {
            return this.is(DownloadManager.STATUS_FAILED) &&
                    reason == DownloadManager.ERROR_INSUFFICIENT_SPACE;
        }

        /** @param status Set an internal status.  Not useful for other platforms. */
        public void setInternalStatus(int status) {
            internalStatus = status;
        }

        private int internalStatus = NOSTATUS;

        /**
         * True if and only if the download has completed and has not yet been copied or
         * checked against the existing file.
         */
        public boolean completedDownloadNeedsCopy() {
            // NOSTATUS is the only state that starts a copy; once completeDownload sets any other
            // state, processResults will not copy the file again.
            return is(DownloadManager.STATUS_SUCCESSFUL) && internalStatus == NOSTATUS;
        }
    
        /** Retrying is not offered on Android. */
        @Override
        public boolean canOfferRetry() { return false; } // not for Android
    
        String filename() {
            // A null result means no file name could be derived; completeDownload then only
            // detaches the request.
            if (remoteURL==null) return null;

            // Take the final path segment of the URL; dot is the index of the extension.
            Uri uri = Uri.parse(remoteURL);
            if (uri==null) return null;
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment==null) return null;
            int dot = lastPathSegment.lastIndexOf('.');
            
            // Strip the extension.
            String bare = dot < 0 ? lastPathSegment : lastPathSegment.substring(0,dot);
    
            // Strip a trailing "-main" or "-latest".
            int dash = bare.lastIndexOf('-');
            if (dash>=0) {
                // For "psalms-main.mp3" the extension is stripped to "psalms-main" and then the
                // suffix to "psalms"; "a-b.mp3" stays "a-b".
                String suffix = bare.substring(dash+1);
                if (suffix.equals("main") || suffix.equals("latest"))
                    bare = bare.substring(0,dash);
            }
            return bare;
        }
        
        // ---------------------------------------------------------------------------------------
        //  Other
        // ---------------------------------------------------------------------------------------

        /** @return a string representation of this object */
        @Override
        public String toString() {
            return "Status-"+id+" "+textualStatusAndReason() +
                    " "+ remoteURL+
                    " " + iBytes+"/"+nBytes + " = " +
                    localUri;
        }
        
        @Override
        MusicDownloads.ConvID getConvID() {
            return id;
        }
    
        /**
         * @return a progress value for the associated request, or -1 if pending or paused
         */
        @Override
        public int percentage() {
            if (this.is(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_PAUSED)) return -1;
            if (is(DownloadManager.STATUS_SUCCESSFUL) && internalStatus == DOWNLOAD_COPYING) return 100;
            double iBytesDouble = iBytes;
            double nBytesDouble = nBytes;
            // A DownloadManager that has not yet learned the total size reports a non-positive
            // nBytes, so this also guards the division below.
            if (iBytesDouble <= 0 || nBytesDouble<=0) return 0;
            // Caps the value at 100 even if more bytes arrive than were declared.
            if (iBytesDouble >= nBytesDouble) return 100;
            // Rounds to the nearest percent rather than truncating: 1 of 3 bytes gives (100 + 1.5)
            // / 3 = 33, and 2 of 3 gives (200 + 1.5) / 3 = 67.
            return (int) ( (100.0*iBytesDouble + nBytesDouble/2.0) / nBytesDouble );
        }
        
        /** @return a brief string explaining this request's progress */
        @Override
        public String progressMessage() {
            if (is(DownloadManager.STATUS_SUCCESSFUL)) {
                return (internalStatus==DOWNLOAD_COPYING)? "Copying the downloaded file." : "";
            }
            if (is(DownloadManager.STATUS_PENDING)) {
                return "Waiting to start.";
            }
            if (is(DownloadManager.STATUS_PAUSED)) {
                switch (reason) {
                    case DownloadManager.PAUSED_WAITING_TO_RETRY: return "Waiting before retrying.";
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK: return "Waiting for the network to be available.";
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI: return "Waiting for WiFi to be available.";
                    case DownloadManager.PAUSED_UNKNOWN: return "Waiting.";
                    default: return "Download paused.";
                }
            }
            if (is(DownloadManager.STATUS_RUNNING)) {
                return "Downloading.";
            }
    
            return "";
        }
        
        /** @return a brief string explaining why this request failed */
        @Override
        public String failureReason() {
            if (is(DownloadManager.STATUS_SUCCESSFUL)) {
                if ( internalStatus <= DOWNLOAD_COPY_FAILED ) {
                    return "Could not copy downloaded file.";
                }
            }
            
            if (!is(DownloadManager.STATUS_FAILED)) return "";
            switch (reason) {
                case DownloadManager.ERROR_UNKNOWN: return "Unknown error.";
                case DownloadManager.ERROR_FILE_ERROR: return "Internal error: file error.";
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: return "Error: unhandled HTTP code.";
                case DownloadManager.ERROR_HTTP_DATA_ERROR: return "Error: HTTP data error.";
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS: return "Network error: too many redirects.";
                case DownloadManager.ERROR_INSUFFICIENT_SPACE: return "Not enough storage to download this file.";
                case DownloadManager.ERROR_DEVICE_NOT_FOUND: return "Error: device not found.";
                case DownloadManager.ERROR_CANNOT_RESUME: return "Error: cannot resume download.";
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS: return "Internal error: file already exists.";
                case DOWNLOAD_NO_FILE_ACCESS: return "No permission to save files.";
                default: return "HTTP error: " + reason;
            }
        }
        
    
        /**
         * @param bitmask The status bits to test
         * @return true iff the status has at least one of the bits set in its argument
         */
        boolean is(int bitmask) { return (bitmask & status) != 0; }

        /**
         * Generates a more-or-less human-readable string describing
         * the "status" field in the download manager.
         * @return A textual value for the status
         */
        private String textualStatusAndReason() {
            if ((status & DownloadManager.STATUS_SUCCESSFUL) != 0) {
                switch (internalStatus) {
                    case DOWNLOAD_COPY_COMPLETED: return "SUCCESS(copy_completed)";
                    case DOWNLOAD_COPY_FAILED: return "FAILED(copy_failed)";
                    case DOWNLOAD_COPYING: return "(copying)";
                    case DOWNLOAD_COMPLETED_WITHOUT_COPY: return "SUCCESS(completed_without_copy)";
                }
                return "SUCCESS(" + reason + ")";
            } else if ((status & DownloadManager.STATUS_RUNNING) != 0) {
                return "RUNNING("+reason+")";
            } else if ((status & DownloadManager.STATUS_PENDING) != 0) {
                return "PENDING(" + reason + ")";
            } else if ((status & DownloadManager.STATUS_PAUSED) != 0) {
                String r = reason + "";
                switch (reason) {
                    case DownloadManager.PAUSED_WAITING_TO_RETRY: r = "retry"; break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK: r = "network"; break;
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI: r = "wifi"; break;
                    case DownloadManager.PAUSED_UNKNOWN: r = "unknown"; break;
                }
                return "PAUSED(" + r + ")";
            } else if ((status & DownloadManager.STATUS_FAILED) != 0) {
                String r = reason + "";
                switch (reason) {
                    case DownloadManager.ERROR_UNKNOWN: r = "unknown"; break;
                    case DownloadManager.ERROR_CANNOT_RESUME: r = "cannot_resume"; break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND: r = "device_not_found"; break;
                    case DOWNLOAD_NO_FILE_ACCESS: r = "no_file_access"; break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS: r = "file_already_exists"; break;
                    case DownloadManager.ERROR_FILE_ERROR: r = "file_error"; break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR: r = "http_data_error"; break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE: r = "insufficient_space"; break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS: r = "too_many_redirects"; break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: r = "unhandled_http_code"; break;
                }
                return "FAILED(" + r + ")";
            } else {
                return status + "(" + reason + ")";
            }
        }
    
        static Status newRequest(MusicDownloads.ConvID convID, String remoteURL) {
            Status status = new Status();
            status.id = convID;
            status.status = DownloadManager.STATUS_PENDING;
            status.reason = 0;
            status.iBytes = 0;
            status.nBytes = 0;
            status.timestamp = 0;
            status.localUri = "";
            status.remoteURL = remoteURL;
            return status;
        }
    
        /**
         * True while this request is still registered with the DownloadManager.
         */
        boolean isConnectedToDownloadManager;
    
        void removeConversationFromDownloadManager()  {
            // The flag makes removal happen at most once per status, however many times this is
            // called.
            if (isConnectedToDownloadManager) {
                id.source.removeFromManager(id);
                isConnectedToDownloadManager = false;
            }
        }
        
    }
    
    /**
     * Decides whether to launch a check for updates or not, and then does so if appropriate.
     */
    void perhapsCheckForUpdatesXXX() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        long next = settings.getLong("Last checked for update", 0);
        // A stored value of 0 means no check has ever been made.
        if (next == 0) {
            // No check recorded yet: start the clock without checking.
            setLastCheckTime(System.currentTimeMillis());
            return;
        }
        // The stored value is the time of the last check, so a new check runs only once a full
        // UPDATE_CHECK_FREQUENCY has passed.
        if (System.currentTimeMillis() - next < UPDATE_CHECK_FREQUENCY ) return;
        
        new CheckForUpdates().check();
    }

    /** Updates the preference for the last check for update. */
    private void setLastCheckTime(long nextCheckTime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("Last checked for update", nextCheckTime);
        editor.apply();
        // Logs the time the next check falls due, not the stored time.
        logDebug("Next update check at " + new Date(nextCheckTime+ UPDATE_CHECK_FREQUENCY));
    }

    /**
     * Checks the downloaded files on the server for newer versions.
     */
    public class CheckForUpdates {
        final private CheckTask checkTask = new CheckTask();
        boolean networkError = false;

        // --------------------------------------------------------------------------
        //   Sets maintained by the CheckForUpdates object
        // --------------------------------------------------------------------------
        
        /** The set of files needing update. */
        final Set<String> filesNeedingUpdate;
        
        /**
         * The files we need to check for update.  These are those downloaded files that are not
         * already known to need an update.
         */
        final Set<String> filesNeedingCheck;
    
        // Begins with all files needing update, but we'll add to that set if we find otherwise.
        CheckForUpdates() {
            filesNeedingUpdate = new HashSet<>(MusicFiles.musicFiles.filesNeedingUpdate());
            filesNeedingCheck =  MusicFiles.musicFiles.downloadedFiles();
            // Files already known to need an update are not checked again over the network.
            filesNeedingCheck.removeAll(filesNeedingUpdate);
        }
        
        void check() {
            // With nothing to check, the task never runs, so onPostExecute does not store the
            // result or reset the check time.
            if (!this.filesNeedingCheck.isEmpty())
                checkTask.execute();
        }
    
        /**
         * A task to run in the background, checking for updates.
         */
        private class CheckTask extends AsyncTask<Void, Void, Void> {
    
            /** Initialize state - declare files to be checked */
            @Override
            protected void onPreExecute() {
                logDebug("Files to be checked: "+MusicFiles.toString(filesNeedingCheck));
            }
            
            @Override
            protected void onPostExecute(Void aVoid) {
                logDebug("Files needing update: "+MusicFiles.toString(filesNeedingUpdate));
                SharedPreferences settings =
                        PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();
                editor.putStringSet("Files needing update",filesNeedingUpdate);
                editor.apply();
                if (networkError)
                    setLastCheckTime(System.currentTimeMillis() - UPDATE_CHECK_FREQUENCY + UPDATE_CHECK_RETRY);
                else
                    setLastCheckTime(System.currentTimeMillis());
            }
    
            @Override
            protected Void doInBackground(Void... args) {
                for (String fileName : filesNeedingCheck) {
                    logVerbose("Checking " + fileName);
                    URL url = null;
                    try {
                        url = new URL(MusicDownloads.downloads.MusicFileURL(fileName, MusicDownloads.Purpose.ForUpdate));
                    } catch (MalformedURLException ignored) {
                    }
                    if (url == null) continue;
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) url.openConnection();
                        // A HEAD request fetches only the headers, which is enough to read
                        // Last-Modified without downloading the file.
                        conn.setRequestMethod("HEAD");
                        conn.connect();
                        int result = conn.getResponseCode();
                        // Any response other than 200 skips this file without marking a network
                        // error.
                        if (result != HttpURLConnection.HTTP_OK)
                            continue;
                        long modified = conn.getLastModified();
                        logVerbose("check(" + fileName + ") lastModifiedDate=" + modified + new Date(modified));
                        File f = MusicFiles.filenameWithinDownloads(fileName);
                        // A file is flagged only when the server copy is newer than the local
                        // file; f.lastModified() is 0 for a missing file, so any dated server copy
                        // counts as newer.
                        if (f!=null && modified > f.lastModified())
                            filesNeedingUpdate.add(fileName);
                    } catch (IOException e) {
                        // The first I/O failure stops the whole loop, and onPostExecute then
                        // schedules the shorter retry.
                        networkError = true;
                        break;
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }
                return null;
            }
            
        }
    }
    
    /**
     * A task to copy a downloaded file to its destination.
     */
    abstract class CopyTask extends AsyncTask<Status, Void, Boolean> {
        @Override
        protected Boolean doInBackground(MusicDownloadsAndroid.Status... statuses) {
            if (statuses.length<1) return true;
            MusicDownloadsAndroid.Status status = statuses[0];
            String fileName = status.filename();
            // The file is taken off the update list before the copy starts, whatever the copy's
            // outcome.
            MusicFiles.musicFiles.fileNoLongerNeedsUpdate(fileName);
            File dstPath = MusicFiles.filenameWithinDownloads(fileName);
            // Returning true with no destination lets onPostExecute mark the request as copied and
            // detach it from the DownloadManager.
            if (dstPath==null) return true;
            return copyContentToDestination(status.localUri, dstPath, status.nBytes,
                    status.timestamp);
        }
    }
    
    private void launchCopyToDestination(final Status status) {
        //noinspection unchecked
        new CopyTask() {
            @Override
            protected void onPostExecute(Boolean success) {
                if (success)
                    status.setInternalStatus(MusicDownloadsAndroid.Status.DOWNLOAD_COPY_COMPLETED);
                else
                    status.setInternalStatus(MusicDownloadsAndroid.Status.DOWNLOAD_COPY_FAILED);
                // Removal from the DownloadManager happens only after the copy finished, because
                // the copy reads the content that the DownloadManager holds.
                status.removeConversationFromDownloadManager();
            }
        }.execute(status);
    }


    
    private class Convos {
        void initFromStatusList(ArrayList<Status> statusList) {
            for (Status status : statusList) {
                statuses.put(((ConvID) status.id).identifier, status);
            }
        }
        
        void updateFromStatusList(ArrayList<Status> statusList) {
            for (Status status : statusList) {
                Status statusInMap = statuses.get(((ConvID) status.id).identifier);
                // A download the DownloadManager knows but this map does not is removed from the
                // DownloadManager rather than tracked.
                if (statusInMap==null) {
                    logError("DownloadManager "+status.id+"not found in our list.");
                    downloadManager.remove(((ConvID) status.id).identifier);
                    continue;
                }
                // Only entries still pending, running or paused are replaced; once an entry has
                // finished, its internal copy state is kept and not overwritten by a fresh
                // DownloadManager status.
                if (statusInMap.is(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING |
                        DownloadManager.STATUS_PAUSED))
                    statuses.put(((ConvID) status.id).identifier, status);
            }
        }

        void removeCancelledDownload(long identifier) {
            statuses.remove(identifier);
        }

        private TreeMap<Long, Status> statuses = new TreeMap<>();
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Status status : statuses.values()) {
                if (!first) sb.append('\n');
                sb.append(status.toString());
                first = false;
            }
            return sb.toString();
        }
        
        public Status runningStatusForFilename(String filename) {
            for (Status status : statuses.values()) {
                if (!status.inProgress()) continue;
                // filename() can return null, which would throw here; only requests in progress
                // are compared.
                if (status.filename().equals(filename)) return status;
            }
            return null;
        }
    
        Status get(long identifier) {
            return statuses.get(identifier);
        }

        void noteNewRequest(long id, String remoteURL) {
            statuses.put(id, Status.newRequest(ConvID.fromIdentifier(id), remoteURL));
            
        }

        /**
         * Failed downloads are detached first so that the second pass only handles successful ones
         * that still need copying.
         */
        synchronized void processResults() {
            Collection<Status> values = statuses.values();

            // First pass: detach failed downloads from the DownloadManager.
            for (Status status : values) {
                if (status.failed())
                    status.removeConversationFromDownloadManager();
            }
            for (Status status : values) {
                if (status.completedDownloadNeedsCopy()) completeDownload(status);
            }
        }
    
        void completeDownload(Status status) {
            String filename = status.filename();
            if (filename==null) {
                status.removeConversationFromDownloadManager();
                return;
            }
            File fileInProgress = MusicFiles.filenameWithinDownloads(filename);
            // A timestamp of 0 means no local file exists, so the download is always used.
            long existingFileTimeStamp = (fileInProgress!=null) ? fileInProgress.lastModified() : 0;
            boolean needFile = true;
            if (existingFileTimeStamp!=0) {
                long thisFilesTimestamp = status.timestamp;
                logDebug("Local "+new Date(existingFileTimeStamp)
                        +", remote "+new Date(thisFilesTimestamp)+".");
                // The downloaded copy is used only when it is strictly newer than the local file;
                // equal timestamps keep the existing file.
                if (thisFilesTimestamp <= existingFileTimeStamp)
                    needFile = false;
            }
    
            if (needFile) {
                // Get the data out of the DownloadManager and into the downloads directory.
                status.setInternalStatus(Status.DOWNLOAD_COPYING);
                launchCopyToDestination(status);
                return;
            }
            
            // The existing file is newer or equally new, so the download is marked successful
            // without copying it.
            status.setInternalStatus(Status.DOWNLOAD_COMPLETED_WITHOUT_COPY);
            
            status.removeConversationFromDownloadManager();
        }
    }
    
    /**
     * Identifies a download by its DownloadManager id.
     * @see MusicDownloads.ConvID
     */
    static class ConvID extends MusicDownloads.ConvID {
        private ConvID(long identifier) {
            super(downloads);
            this.identifier = identifier;
        }
        
        public static ConvID fromIdentifier(long identifier) {
            return new ConvID(identifier);
        }
    
        final long identifier;
        @Override
        public String toString() { return "A"+identifier; }
    }
    
    public Status runningStatusForFilename(String filename) {
        return convos.runningStatusForFilename(filename);
    }
        
    /**
     * Makes a request to download a file.
     * @param fileName this is the filename on the source that we will download from a URL
     * @param description a human-readable description of the request, and therefore of the future
     *                    value of the file
     * @return a conversation ID to be used to work with the conversation
     */
    public MusicDownloads.ConvID request(String fileName, String description) {
        // A new request clears any error recorded for the same file.
        errors.remove(fileName);
        
        Uri uri = Uri.parse(MusicDownloads.downloads.MusicFileURL(fileName, MusicDownloads.Purpose.ForDownload));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(description+" (Zensanex)");
        
        File destination = MusicFiles.filenameWithinIncoming(fileName);
        // Returns before anything is enqueued when the file has no incoming location.
        if (destination==null) return null;
        request.setDestinationUri(Uri.fromFile(destination));
        
        long rid = downloadManager.enqueue(request);
        // The request is recorded under the DownloadManager id so that later completion broadcasts
        // can find it.
        convos.noteNewRequest(rid, uri.toString());
    
        logDebug("Request enqueued = "+rid);
        return ConvID.fromIdentifier(rid);
    }

    private Status updateAndReturnStatusFor(long identifier) {
        convos.updateFromStatusList(retrieveStatusListFor(identifier));
        convos.processResults();
        return convos.get(identifier);
    }

    private void cancelDownload(long identifier) {
        convos.removeCancelledDownload(identifier);
        downloadManager.remove(identifier);
    }

    @Override
    public Status updateAndReturnStatusFor(MusicDownloads.ConvID id) {
        return updateAndReturnStatusFor(((ConvID) id).identifier);
    }

    @Override
    public void cancelDownload(MusicDownloads.ConvID id) {
        cancelDownload(((ConvID) id).identifier);
    }

    @Override
    public void removeFromManager(MusicDownloads.ConvID id) {
        downloadManager.remove(((ConvID) id).identifier);
    }

    /**
     * @return a list, in an arbitrary order, of all the statuses known to the Download
     * Manager.
     */
    public ArrayList<Status> getStatusList() {
        boolean needsUpdate;
        // The flag is read under the lock but updateStatus runs outside it, so two callers may
        // both refresh; the later result wins.
        synchronized (MusicDownloadsAndroid.this) {
            needsUpdate = this.needsUpdate;
        }
        if (needsUpdate) updateStatus();
        synchronized (MusicDownloadsAndroid.this) {
            return statuses;
        }
    }
    
    /**
     * The most recently retrieved status list.
     */
    private ArrayList<Status> statuses = new ArrayList<>();
    
    /**
     * Errors for specific files.
     */
    private final TreeMap<String, Status> errors = new TreeMap<>();
    
    // ---------------------------------------------------------------------------------------
    //  Implementation of internal API
    // ---------------------------------------------------------------------------------------
    
    /** True iff we have no trustworthy statuses */
    private boolean needsUpdate = true;

    public boolean something = false;
    
    /** The local application context */
    private final Context context;
    
    /**
     * The interface to the Android Download Manager.
     */
    private final DownloadManager downloadManager;
    
    private Convos convos = new Convos();
    
    /**
     * @return the status list that the download manager reports
     */
    private ArrayList<Status> retrieveStatusList() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus( DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED |
                DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING |
                DownloadManager.STATUS_SUCCESSFUL);
        Cursor cursor = downloadManager.query(query);
        ArrayList<Status> list = statusListFromCursor(cursor, downloadManager);
        // The cursor is closed both here and inside statusListFromCursor.
        if (cursor!=null) cursor.close();
        return list;
    }
    
    private ArrayList<Status> retrieveStatusListFor(long identifier) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(identifier);
        Cursor cursor = downloadManager.query(query);
        ArrayList<Status> list = statusListFromCursor(cursor, downloadManager);
        if (cursor!=null) cursor.close();
        return list;
    }

    /**
     * Gets a list of statuses from a cursor on the status list from the Download Manager,
     * closing the cursor.
     */
    private static ArrayList<Status> statusListFromCursor(Cursor cursor, DownloadManager downloadManager) {
        ArrayList<Status> list = new ArrayList<>();
        if (cursor==null) return list;
    
        // Pre-sizing avoids growing the list while rows are added.
        int statusCount = cursor.getCount();
        list.ensureCapacity(statusCount);
    
        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
        int modifiedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
        int bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        int totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
        int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
    
        // On an empty cursor moveToFirst leaves it after the last row, so the loop below ends at
        // once and an empty list is returned.
        cursor.moveToFirst();
    
        while (true) {
            if (cursor.isAfterLast()) break;
        
            Status status = new Status();
            status.status = cursor.getInt(statusIndex);
            status.reason = cursor.getInt(reasonIndex);
            status.iBytes = cursor.getLong(bytesSoFarIndex);
            status.nBytes = cursor.getLong(totalSizeIndex);
            status.localUri = cursor.getString(localUriIndex);
            status.remoteURL = cursor.getString(uriIndex);
            status.timestamp = cursor.getLong(modifiedIndex);
            status.id = ConvID.fromIdentifier(cursor.getLong(idIndex));
            // Every status read from the DownloadManager starts connected, so
            // removeConversationFromDownloadManager will act on it.
            status.isConnectedToDownloadManager = true;
        
            list.add(status);
            cursor.moveToNext();
        }
        
        cursor.close();
        return list;
    }
    
    /**
     * Logs the known errors and the statuses the DownloadManager reports.
     */
    public void list() {
        // Errors are logged before the current DownloadManager statuses.
        for (Status error : errors.values())
            logError("Error: " + error);
    
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus( DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED |
                DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING |
                                 DownloadManager.STATUS_SUCCESSFUL);
        Cursor cursor = downloadManager.query(query);
        ArrayList<Status> list = statusListFromCursor(cursor, downloadManager);
    
        for (Status status : list)
            logInfo("" + status);
    }
    
    public ArrayList<Status> statusesFor(String filename) {
        ArrayList<Status> res = new ArrayList<>();
        for (Status status : getStatusList()) {
            // filename() can return null for a status without a usable URL.
            if (status.filename().equals(filename)) res.add(status);
        }
        return res;
    }

    
    static final boolean REQUEST_MY_OWN_FILE = true;
    static final boolean REFRAIN_FROM_UPDATES = false;


    /** Writes logMessage to the trace, perhaps with a standard tag */
    private static void logDebug(String logMessage) {
        Log.d("MusicDownloadsAndroid", logMessage);
    }
    
    private static void logInfo(String logMessage) {
        Log.i("MusicDownloadsAndroid", logMessage);
    }

    private static void logError(String logMessage) {
        Log.e("MusicDownloadsAndroid", logMessage);
    }
    
    private static void logWarning(String logMessage) {
        Log.w("MusicDownloadsAndroid", logMessage);
    }

    private static void logVerbose(String logMessage) {
        Log.v("MusicDownloadsAndroid", logMessage);
    }
    
    /**
     * Calls each of the logging methods with a null message.
     */
    public static void nothing() {
        // Each logging call is passed null.
        logInfo(null);
        logError(null);
        logWarning(null);
        logVerbose(null);
        logDebug(null);
    }

    /**
     * Moves or copies downloaded content to dstPath.  When a copy is made, the file's
     * timestamp is set to lastModifiedDate.
     */
    boolean copyContentToDestination(String urlString, File dstPath, long expectedSize, long lastModifiedDate) {
        if (dstPath==null) return false;
        // First try renaming the file directly, if the content is a file: URI.
        Uri uri = Uri.parse(urlString);

        if (uri!=null) {
            try {
                // A content: URI or any other scheme skips the rename and goes straight to the
                // copy below; a null scheme throws and is caught the same way.
                if (uri.getScheme().equals("file")) {
                    File srcFile = new File(uri.getPath());
                    // The old destination is deleted first, because renameTo may fail when the
                    // target exists.
                    dstPath.delete();
                    logVerbose("From: "+srcFile);
                    logVerbose("To:   "+dstPath);
                    // A successful rename keeps the downloaded file's own timestamp;
                    // lastModifiedDate is applied only after a copy.
                    if (srcFile.renameTo(dstPath)) {
                        logDebug("Renamed file.");
                        return true;
                    }
                }
            } catch (Exception e) {
            
            }
        }

        // Copying into a .tmp file and renaming afterwards means a failed copy never leaves a
        // partial file at the destination.
        File tempPath = new File(dstPath.toString()+".tmp");

        // If direct file access didn't work, let's perform the copy from the content:.
        if (!copyContentToFile(urlString, tempPath, expectedSize))
            return false;
        
        dstPath.delete();

        // If the rename fails the temporary file is removed and the destination stays deleted.
        if (!tempPath.renameTo(dstPath)) {
            tempPath.delete();
            return false;
        }
        
        // Setting the timestamp lets later comparisons against the server's Last-Modified time see
        // this file as current.
        dstPath.setLastModified(lastModifiedDate);
        logDebug("Set timestamp to "+new Date(lastModifiedDate));
        return true;
    }
    
    /**
     * Copies content from a content URL to a file, first through file channels and, if that
     * fails, through streams.
     */
    boolean copyContentToFile(String urlString, File dstPath, long expectedSize) {
        // First try stream-less I/O.
        dstPath.delete();

        logDebug("copyContentToFile("+urlString+")");

        // Use file descriptors.
        FileOutputStream out = null;
        FileInputStream in = null;
        try {
            Uri uri = Uri.parse(urlString);
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
            in = new ParcelFileDescriptor.AutoCloseInputStream(fd); // closing it closes fd too
            
            FileChannel inChannel = in.getChannel();
            long size = inChannel.size();
            // A size mismatch falls through to the stream copy below, which does not check the
            // size.
            if (size != expectedSize) {
                throw new IOException(
                        "Downloaded file declared " + expectedSize + " bytes, has "+ size + " bytes.");
            }
            
            out = new FileOutputStream(dstPath, false);
            FileChannel outChannel = out.getChannel();
            
            long handled = 0;
            // transferFrom may move fewer bytes than asked, so the loop continues until
            // expectedSize bytes are written.
            while (handled < expectedSize) {
                handled += outChannel.transferFrom(inChannel, handled, expectedSize - handled);
            }
            logDebug("Downloaded file copied: " + dstPath.toString());
            return true;
        } catch (FileNotFoundException ignored) {

        } catch (SecurityException ignored) {

        } catch (IOException ignored) {
            
        } finally {
            if ( in != null) {
                try {
                    in.close();
                } catch (IOException ignored) { }
            }
            if ( out != null) {
                try {
                    out.close();
                } catch (IOException ignored) { }
            }
        }

        // We end up here if the file-descriptor style of copy failed.  We'll try the old-fashioned
        // way, even though it makes more copies of the data.

        logWarning("Using stream-based I/O");
        // The partial output of the failed channel copy is removed before starting again.
        dstPath.delete();
        
        InputStream inStream = null;
        FileOutputStream outStream = null;
        {   try {
                Uri uri = Uri.parse(urlString);
                inStream = context.getContentResolver().openInputStream(uri);
                outStream = new FileOutputStream(dstPath, false);
                // Both stream copies read in 16 KiB (0x4000 byte) blocks.
                byte[] bytes = new byte[0x4000];
                long copied = 0;
                while (true) {
                    int br = inStream.read(bytes);
                    if (br<0) break;
                    copied += br;
                    outStream.write(bytes, 0, br);
                }
                // The stream is closed here and the field cleared so that a close failure is
                // reported as a copy failure instead of being ignored in finally.
                outStream.close();
                outStream = null;
                logDebug("Bytes copied = "+copied);
            } catch (IOException e) {
                return false;
            } catch (SecurityException e) {
                return false;
            } finally {
                if (inStream!=null) {
                    try {
                        inStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (outStream!=null) {
                    try {
                        outStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads the content found at a URL as an ISO-8859-1 string.
     * Returns an empty string on an I/O error.
     */
    static String getContentAsString(
            Context context,
            String urlString) {
        
        StringBuilder string = new StringBuilder();
        
        InputStream inStream = null;
        //noinspection TryFinallyCanBeTryWithResources
        try {
            Uri uri = Uri.parse(urlString);
            inStream = context.getContentResolver().openInputStream(uri);
            byte[] bytes = new byte[0x4000];
            long copied = 0;
            while (true) {
                int br = inStream.read(bytes);
                if (br < 0) break;
                copied += br;
                // ISO-8859-1 maps each byte to one character, so a block boundary never splits a
                // character.
                string.append(new String(bytes, 0, br, "ISO-8859-1"));
            }
            logDebug("Bytes copied = " + copied);
        } catch (IOException e) {
            // Any I/O error discards what was read and gives an empty string.
            return "";
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return string.toString();
    }

}
