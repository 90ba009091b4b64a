/*
 * Resolves where the podcast index is stored: a subfolder "i" of the first app-specific external
 * Downloads directory, holding podcasts.txt for the finished copy and podcasts.tmp for a download
 * in progress. `setup` must run before any static method, since they all go through the `files`
 * singleton; it also deletes any leftover temporary file. Each lookup creates missing directories
 * and returns null when no external directory is available or it cannot be created.
 */
package com.zensanex.android;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

class PodcastFiles {
    private static void logDebug (String msg)
    {
        Log.d ("PodcastFiles", msg);
    };

    private static void logError (String msg)
    {
        Log.e ("PodcastFiles", msg);
    };

    private static void logVerbose (String msg)
    {
        Log.v ("PodcastFiles", msg);
    };

    /**
     * Null until setup; every static method dereferences it.
     */
    public static PodcastFiles files = null;

    final Context context;

    public static void setup (Context context) {
        files = new PodcastFiles (context);
        // Deleting the leftover temporary file at startup means no partial download survives a
        // restart.
        removeIncomingFiles();
    }

    private PodcastFiles (Context context) {
        this.context = context;
    }

    /**
     * Uses the same directory as incomingFilename, so the downloader's rename never moves the file
     * between directories.
     */
    public static File downloadedFilename () {
        File downloadDirectory = files.getPodcastDownloadDirectory ();
        if (downloadDirectory == null) return null;
        downloadDirectory.mkdirs();
        // The result of mkdirs is ignored; the existence check decides whether a path is returned.
        if (!downloadDirectory.exists()) return null;

        return new File (downloadDirectory, "podcasts.txt");
    }

    public static File incomingFilename () {
        File downloadDirectory = files.getPodcastDownloadBaseDirectory ();
        if (downloadDirectory == null) return null;
        downloadDirectory = downloadDirectory(downloadDirectory);
        downloadDirectory.mkdirs();
        if (!downloadDirectory.exists()) return null;

        return new File (downloadDirectory, "podcasts.tmp");
    }

    public static void removeIncomingFiles () {
        File incomingPodcastFilename = incomingFilename();
        if (incomingPodcastFilename == null) return;
        incomingPodcastFilename.delete();
    }

    /**
     * Returns null when no external Downloads directory is mounted.
     */
    public File getPodcastDownloadDirectory () {
        File directory = getPodcastDownloadBaseDirectory();

        if (directory != null) {
            directory = downloadDirectory (directory);
        }

        if (directory != null) directory.mkdirs();
        return directory;
    }

    /**
     * Returns the first entry: the loop returns on its first pass, and the length check covers the
     * empty array.
     */
    private File getPodcastDownloadBaseDirectory() {
        File [] directories = getPodcastDownloadBaseDirectories();
        if (directories.length == 0) return null;
        for (File directory : directories) {
            return directory;
        }
        return null;
    }

    /**
     * getExternalFilesDirs returns the primary volume first and may hold nulls for unavailable
     * volumes. Those are skipped, so the result lists only the "i" subfolders of available
     * volumes.
     */
    public File[] getPodcastDownloadBaseDirectories() {
        File[] possibleDirectories = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOWNLOADS);
        ArrayList<File> expectedDirectories = new ArrayList<File>();
        int expectedDirectoriesCount = 0;
        for (File directory : possibleDirectories) {
            if (directory == null) continue;
            File podcastDirectory = new File(directory, "i");
            expectedDirectories.add(podcastDirectory);
            ++expectedDirectoriesCount;
        }
        File[] result = new File[expectedDirectoriesCount];
        expectedDirectories.toArray(result);
        return result;
    }

    /**
     * Returns base unchanged, so the base directory and the download directory are the same.
     */
    private static File downloadDirectory (File base) {
        return base;
    }
}
