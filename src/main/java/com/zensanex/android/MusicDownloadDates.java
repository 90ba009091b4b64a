/*
 * Tracks, per downloaded file name, whether the server holds a newer copy, and stores that as
 * text. Each map value is a positive size when a newer file is known or the negated time of a
 * check that found nothing newer, and a name with no entry is unknown. sizeOfNewerFile reads the
 * map and, when nothing is stored or the last negative result is over a day old, starts a
 * CheckFileForUpdates HEAD request. The reply returns on the main thread through onCompletion into
 * fileDetailsArrived, which writes the map, so the first call returns 0 and only a later call sees
 * the size.
 */
package com.zensanex.android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class MusicDownloadDates {

    /**
     * TreeMap keeps keys sorted, so saveToString writes lines in name order.
     */
    private Map<String, Long> map = new TreeMap<>();

    private void logDebug(String s) { Log.d("MusicDownloadDates", s); }
    private void logInfo(String s) { Log.i("MusicDownloadDates", s); }
    private void logError(String s) { Log.e("MusicDownloadDates", s); }
    private void logWarning(String s) { Log.w("MusicDownloadDates", s); }
    private void logVerbose(String s) { Log.v("MusicDownloadDates", s); }

    /**
     * Clears the map and then reads "name=value" lines. Lines that don't split into exactly two
     * parts on '=' are skipped, such as "a=b=c" or "a=", and so are lines whose value isn't a
     * long. A line like "song=-5000" restores a negative check time.
     */
    public void setFromString(String s) {
        map.clear();
        for (String kv : s.split("\n")) {
            final String[] split = kv.split("=");
            if (split.length == 2) {
                Long value = null;
                try {
                    value = Long.valueOf(split[1]);
                } catch (NumberFormatException x) {
                    // value remains null
                }
                if (value != null) {
                    map.put(split[0], value);
                }
            }
        }
    }

    /**
     * Joins entries with newlines, with no trailing newline, in the form setFromString reads back.
     */
    public String saveToString() {
        StringBuilder saveSB = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            if (first) {
                first = false;
            } else {
                saveSB.append('\n');
            }
            saveSB.append(entry.getKey());
            saveSB.append('=');
            saveSB.append(entry.getValue());
        }
        return saveSB.toString();
    }

    public static MusicDownloadDates dates = new MusicDownloadDates();

    // Returns the size of a newer file if one is known to be available; otherwise zero,
    // starting a check for a newer file if necessary.
    // After a check finds no newer file, we do not check again until DELAY_BETWEEN_CHECKS has passed.
    public long sizeOfNewerFile(String file) {
        return sizeOfNewerFile(file, true);
    }

    /**
     * Returns a stored size but never starts a network check.
     */
    public long sizeOfNewerFileWithoutChecking(String file) {
        return sizeOfNewerFile(file, false);
    }

    private long sizeOfNewerFile(String bareFilename, boolean checkIfNeeded) {
        Long storedSize = map.get(bareFilename);
        long size = storedSize != null ? storedSize : 0;

        if (size > 0) {                 // A newer file is known to be available.
            return size;
        }

        if (size < 0) {                 // Checked recently and found nothing newer
            // The stored value is the negated check time, so adding it to now gives the elapsed
            // milliseconds. For example, a stored -1,000 with now 6,000 gives 5,000, which is
            // under 86,400,000, so 0 is returned.
            long waited = System.currentTimeMillis() + size;    // add a negative number
            if (waited < DELAY_BETWEEN_CHECKS) {
                return 0;
            }
        }

        // No newer file is known, nor have we recently checked whether there is one.
        if (!checkIfNeeded) { return 0; }   // ...but we've been told not to check

        logDebug("Checking " + bareFilename + "...");

        // The check runs asynchronously, so this call still returns 0. A reported size of 0 or
        // less leaves the map untouched, so the next call checks again; this covers a failure, a
        // non-200 reply and an unknown Content-Length of -1.
        new CheckFileForUpdates(bareFilename) {
            @Override
            void onCompletion(String filename, CheckFileForUpdates.FileData fileData) {
                MusicDownloadDates.this.logInfo("Timestamp(" + filename + ")=" + new Date(fileData.date) + " " + fileData.size);
                if (fileData.size > 0) {
                    fileDetailsArrived(bareFilename, fileData.date, fileData.size);
                }
            }
        }.check();

        return 0;
    }

    // When details of a file arrive, they are compared with the downloaded file.
    // If the server's file is newer, we record its size.
    // Otherwise we record the negated time of this check, so we know how long to wait before checking again.
    private void fileDetailsArrived(String filename, long date, long size) {
        File file = MusicFiles.filenameWithinDownloads(filename);
        if (file == null) {
            return;
        }
        // lastModified is 0 for a missing local file, and date is 0 without a Last-Modified
        // header; either one records nothing. Otherwise the server date must exceed the local date
        // by more than 60 ms: with local 1,000, server 1,061 stores the size, while server 1,060
        // stores -now.
        long lastModified = file.lastModified();
        if (lastModified != 0 && date != 0) {
            if (date > lastModified + 60) {
                logDebug(filename + ": new size = " + size);
                map.put(filename, size);
            } else {
                long now = System.currentTimeMillis();
                logDebug(filename + ": unchanged at " + new Date(now));
                map.put(filename, -now);
            }
        }
    }

    /**
     * Subclasses supply onCompletion. check() executes the instance's single AsyncTask, so it may
     * be called once per instance; a second execute throws IllegalStateException.
     */
    public static abstract class CheckFileForUpdates {
        static final boolean dummyFalse = false;
        private final CheckTask checkTask = new CheckTask();
        final String filename;

        void check() {
            checkTask.execute(MusicDownloads.downloads.MusicFileURL(filename, MusicDownloads.Purpose.ForUpdate));
        }

        CheckFileForUpdates(String filename) {
            this.filename = filename;
        }

        private void logDebug(String s) { Log.d("CheckFileForUpdates", s); }
        private void logInfo(String s) { Log.i("CheckFileForUpdates", s); }
        private void logError(String s) { Log.e("CheckFileForUpdates", s); }
        private void logWarning(String s) { Log.w("CheckFileForUpdates", s); }
        private void logVerbose(String s) { Log.v("CheckFileForUpdates", s); }

        abstract void onCompletion(String filename, FileData fileData);

        private class CheckTask extends AsyncTask<String, Void, FileData> {
            @Override
            protected void onPostExecute(FileData fileData) {
                onCompletion(filename, fileData);
            }

            @Override
            protected FileData doInBackground(String... urls) {
                // Fields default to 0, so a missing URL, a non-OK status or an exception all yield
                // date 0 and size 0.
                final FileData result = new FileData();

                if (urls == null || urls.length < 1) {
                    return result;
                }

                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                    connection.setRequestMethod("HEAD");
                    connection.connect();
                    int response = connection.getResponseCode();
                    if (response != HttpURLConnection.HTTP_OK) {
                        logError("Server returned HTTP " + connection.getResponseCode());
                    } else {
                        long lastModifiedDate = connection.getLastModified();
                        logVerbose("check(" + filename + ") lastModifiedDate=" + lastModifiedDate + new Date(lastModifiedDate));
                        result.date = lastModifiedDate;
                        result.size = connection.getContentLength();
                    }
                } catch (Exception e) {
                    logError("check(" + filename + ") --> " + e.getClass().toString());

                } finally {
                    if (connection != null) connection.disconnect();
                }

                return result;
            }
        }

        public static class FileData {
            long date;
            long size;
        }
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static long DELAY_BETWEEN_CHECKS = 24*60*60*1000;
    static final boolean dummyFalse = false;
}
