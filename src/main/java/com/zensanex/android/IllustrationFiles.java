/*
 * Chooses and prepares storage directories for downloaded illustrations. Base directories are the
 * app's external Pictures directories, each with an "i" subfolder; a shared preference picks the
 * second one when it exists. Downloads sit directly in the chosen base, with partial files in its
 * "Incoming" subfolder. setup creates the single instance, which first empties download
 * directories other than the preferred one, then clears Incoming; the static helpers read files,
 * so setup must run before them.
 */
package com.zensanex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class IllustrationFiles {

	private static	void logDebug(String msg) { Log.d("IllustrationFiles", msg); }
	private static void logError(String msg) { Log.e("IllustrationFiles", msg); }
	private static void logVerbose(String msg) { Log.v("IllustrationFiles", msg); }

	public static IllustrationFiles files;
	final Context context;

	public static void setup(Context context)
	{
		files = new IllustrationFiles(context);
		IllustrationFiles.removeIncomingFilesExcept(null);
	}

	private IllustrationFiles(Context context)
	{
		this.context = context;
		deleteTemporaryFiles();
	}

	public static String toString(Set<String> set)
	{
		return Arrays.toString(set.toArray());
	}

	/**
	 * Runs only the other-storage cleanup, from the constructor, so it happens once per setup.
	 */
	void deleteTemporaryFiles()
	{
		deleteDownloadedFilesInOtherStorage();
	}

	/**
	 * Deletes every entry directly in the base's download directory; a directory that cannot be
	 * created or listed is skipped.
	 */
	private void cleanDownloadDirectoryWithBase(File base)
	{
		if (base == null) return;
		File dir = downloadDirectory(base);
		dir.mkdirs();
		if (! dir.exists()) return;
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File file : files) {
			file.delete();
		}
		return;
	}

	/**
	 * Creates the downloads directory if needed and returns null when it still does not exist, so
	 * callers get null rather than an unusable path.
	 */
	public static File filenameWithinDownloads(String filename)
	{
		File dir = files.getIllustrationDownloadDirectory();
		if (dir == null) return null;
		dir.mkdirs();
		if (! dir.exists()) return null;
		return new File(dir, filename);
	}

	public static File filenameWithinIncoming(String filename)
	{
		File base = files.getIllustrationDownloadBaseDirectory();
		if (base == null) return null;
		File dir = incomingDirectory(base);
		dir.mkdirs();
		if (! dir.exists()) return null;
		return new File(dir, filename);
	}

	/**
	 * Removes all incoming files except those whose name, without
	 * its extension, is in except.
	 */
	public static void removeIncomingFilesExcept(Set<String> except)
	{
		File base = files.getIllustrationDownloadBaseDirectory();
		if (base == null) return;
		File dir = incomingDirectory(base);
		if (dir == null) return;
		if (! dir.exists()) return;
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File file : files) {
			String filename = file.getName();
			String filenameRoot;
			// The root is the text before the first dot, so "abc.jpg" and "abc.part.tmp" both
			// match "abc"; a null set preserves nothing.
			int dot = filename.indexOf('.');
			if (dot < 0)
				filenameRoot = filename;
			else
				filenameRoot = filename.substring(0, dot);
			if (except != null && except.contains(filenameRoot)) {
				logDebug("Preserving " + filenameRoot);
				continue;
			}
			logVerbose("Deleting " + file);
			file.delete();
		}
	}

	private static File incomingDirectory(File base)
	{
		if (base == null) return null;
		return new File(base, "Incoming");
	}

	/*
	 * Multiple locations support.
	 */

	public File getIllustrationDownloadDirectory() {
		File base = getIllustrationDownloadBaseDirectory();
		File dir = base == null ? base : downloadDirectory(base);
		if (dir != null)
			dir.mkdirs();
		return dir;
	}

	private File getIllustrationDownloadBaseDirectory() {
		File[] dirs = getIllustrationDownloadBaseDirectories();
		if (dirs.length == 0) return null;
		// Index 1 means the second external directory; the code falls back to 0 when there is only
		// one.
		int index = useSDCard() ? 1 : 0;
		if (index < 0 || index >= dirs.length) index = 0;
		return dirs[index];
	}

	public boolean useSDCard()
	{
		String key = "Music on SD card";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(key, false);
	}

	/**
	 * Walks the tree recursively, logging the path and length of each entry that listFiles returns
	 * null for, which includes plain files.
	 */
	private void listAllFiles(File start) throws IOException
	{
		File[] files = start.listFiles();
		if (files != null) {
			for (File f : files) {
			 	listAllFiles(f);
			}
		}
		else {
			logDebug(start.getPath() + " " + start.length());
		}
	}

	/**
	 * Returns the base directories for illustration downloads, one
	 * per available external files directory. Returns an empty array
	 * if there are none.
	 */
	public File[] getIllustrationDownloadBaseDirectories() {
		File[] files = ContextCompat.getExternalFilesDirs(
			context,
			Environment.DIRECTORY_PICTURES
		);
		ArrayList<File> dirs = new ArrayList<File>();
		int nLegitDirs = 0;

		// getExternalFilesDirs gives null entries for storage that is not available, so those are
		// dropped and the result holds only real paths.
		for (File f : files) {
			if (f == null) continue;
			dirs.add(new File (f, "i"));
			nLegitDirs++;
		}
		File[] oDirs = new File[nLegitDirs];
		dirs.toArray(oDirs);

		return oDirs;
	}

	/**
	 * Delete previously-downloaded files that aren't in the preferred
	 * directory.
	 */
	public void deleteDownloadedFilesInOtherStorage()
	{
		File[] downloadBaseDirs = getIllustrationDownloadBaseDirectories();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean useSDCard = prefs.getBoolean("Music on SD card", false);
		int whichIsPreferred = useSDCard ? 1 : 0;
		if (whichIsPreferred < 0 || whichIsPreferred >= downloadBaseDirs.length)
			whichIsPreferred = 0;
		// Only the first two directories are considered; with three directories and the SD
		// preference set, only index 0 is cleaned.
		for (int i = 0; i < downloadBaseDirs.length; i++) {
			if (i >= 2)
				continue;
			if (i == whichIsPreferred)
				continue;
			cleanDownloadDirectoryWithBase(downloadBaseDirs[i]);
		}
	}

	/**
	 * Returns the base itself, so downloaded files live directly in the base and Incoming is one
	 * of its subfolders.
	 */
	private static File downloadDirectory(File base)
	{
		return base;
	}
}
