package com.zensanex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * <pre>
 * MusicFiles.  Keeps downloaded music under the app's external Music directories (phone storage first,
 * then SD card storage), in "Downloads", "Incoming" and "soup" subdirectories.
 * <p>
 * Also, writes temporary files into the "temp" subdirectory of the external cache directory.
 * </pre>
 */
public class MusicFiles {
  /** A MusicFiles instance, if we have one. */
  public static MusicFiles musicFiles;

  /** Delete all temporary files. */
  public static void setup(Context context) {
    // The instance must exist before the cleanup calls below, which reach it through the static
    // field.
    musicFiles = new MusicFiles(context);

    musicFiles.deleteTemporaryFiles();

    // Runs after the instance is set because soupCacheDirectory() dereferences musicFiles.
    purgeOldSoupCache();
  }

  /**
   * Find out what MP3s are in music directories.
   *
   * @return A sorted set of album identifiers, such as ["monday-2", "sunday-2"].
   */
  public Set<String> downloadedFiles() {
    // A TreeSet keeps the identifiers sorted, so "monday-2" comes before "sunday-2".
    TreeSet<String> albums = new TreeSet<String>();

    File downloadsDir = getMusicDownloadBaseDirectory();
    if (downloadsDir != null) {
      downloadsDir = new File(downloadsDir, "Downloads");
      if (downloadsDir.exists()) {
        File[] fileList = downloadsDir.listFiles();
        if (fileList != null) {
          for (File f : fileList) {
            String fileName = f.getName();
            int len = fileName.length();
            // Only names longer than the suffix count, so a file named just ".mp3" is skipped;
            // "sunday.mp3" gives "sunday".
            if (len > 4 && fileName.substring(len - 4, len).equals(".mp3"))
              albums.add(fileName.substring(0, len - 4));
          }
        }
      }
    }

    return albums;
  }

  /**
   * Try renaming a downloaded 'gospels' file to 'mass'.
   */
  public void renameGospelsToMassReadings() {
    File gospelsFile = filenameWithinDownloads("gospels");
    if (gospelsFile == null)
      return;

    // The rename only runs when a "mass" path can be formed; otherwise the gospels file is
    // deleted.
    File massReadingsFile = filenameWithinDownloads("mass");
    if (massReadingsFile != null)
      gospelsFile.renameTo(massReadingsFile);
    else
      gospelsFile.delete();

    // The christmas variant is removed whether or not the rename succeeded.
    File gospelsChristmasFile = filenameWithinDownloads("gospels-christmas");
    if (gospelsChristmasFile != null)
      gospelsChristmasFile.delete();
  }

  /**
   * Delete the "gospels" file.
   */
  public void deleteGospels() {
    File gospelsFile = filenameWithinDownloads("gospels");
    if (gospelsFile == null)
      return;
    gospelsFile.delete();
  }

  /**
   * Delete a downloaded rosary file whose size shows it to be an old, small one.
   */
  private void eraseOldSmallRosaryFile() {
    File rosaryFile = MusicFiles.filenameWithinDownloads("rosary");
    if (rosaryFile == null || !rosaryFile.exists())
      return;

    long length = rosaryFile.length();
    // Files of 1000 bytes or less, or of 20000000 bytes or more, are kept; only sizes strictly
    // between are deleted.
    if (length > 1000 && length < 20000000)
      rosaryFile.delete();
  }

  /**
   * Take any action that might be necessary, given a change to this database version.
   */
  public void databaseVersionChanged(int newDatabaseVersion) {
    // Zero and negative versions never trigger the erase; only versions 1 to 3428 do.
    if (newDatabaseVersion > 0 && newDatabaseVersion < 3429)
      eraseOldSmallRosaryFile();
  }

  /**
   * Find out what albums probably need updating.
   */
  public Set<String> filesNeedingUpdate() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The returned set belongs to SharedPreferences and must not be modified; callers that need to
    // change it copy it first.
    return prefs.getStringSet("Files needing update", new TreeSet<String>());
  }

  public void deleteFileAndRemoveUpdateAlert(String albumID) {
    File f = filenameWithinDownloads(albumID);
    if (f != null)
      f.delete();
    fileNoLongerNeedsUpdate(albumID);
  }

  public void fileNoLongerNeedsUpdate(String albumID) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();

    // Copied into a new HashSet because the set returned by getStringSet must not be changed in
    // place.
    Set<String> conditions = new HashSet<String>(prefs.getStringSet("Files needing update", new TreeSet<String>()));
    // Removing an ID that is not present leaves the set unchanged.
    conditions.remove(albumID);
    editor.putStringSet("Files needing update", conditions);
    editor.apply();

    filesNeedingUpdate();
  }

  public boolean fileNeedsUpdate(String albumID) {
    Set<String> checkList = filesNeedingUpdate();
    return checkList.contains(albumID);
  }

  public Set<String> filesNeedingCheck() {
    Set<String> albums = downloadedFiles();
    // Works on the fresh TreeSet from downloadedFiles(), so the stored preference set is not
    // altered.
    albums.removeAll(filesNeedingUpdate());
    return albums;
  }

  /**
   * Convenience function for making a string out of a string set.
   */
  public static String toString(Set<String> strings) {
    return Arrays.toString(strings.toArray());
  }

  static final boolean dummyFalse = false;

  // Information saved for later reuse.
  final Context context;
  final AssetManager assetManager;
  final File cacheDir;
  final File tempDir;

  // An index of all assets.
  static TreeMap<String, Asset> assetIndex = new TreeMap<String, Asset>();

  /**
   * Static, so the value is shared by every instance.
   */
  static boolean logged;

  private MusicFiles(Context context) {
    this.context = context;

    // getExternalCacheDir() can return null; tempDir is then resolved relative to the process
    // working directory.
    cacheDir = context.getExternalCacheDir();
    tempDir = new File(cacheDir, "temp");

    assetManager = context.getAssets();
  }

  /**
   * Decimal megabytes, so 2500000 bytes is reported as 2MB.
   */
  static final int MEGABYTES = 1000000;

  private static void logError(String s) {
    Log.e("MusicFiles", s);
  }

  private static void logVerbose(String s) {
    Log.v("MusicFiles", s);
  }

  private static void logDebug(String s) {
    Log.d("MusicFiles", s);
  }

  /**
   * A handle to a recently created temporary file.
   */
  final static class OpenTemporaryFile {
    // Filename of file.
    final File filename;
    // Open file handle (or -1).
    final int fileno;

    /**
     * A handle of -1 marks a file whose descriptor could not be obtained.
     */
    boolean isValid() {
      return fileno >= 0;
    }

    OpenTemporaryFile(File filename, int fileno) {
      this.filename = filename;
      this.fileno = fileno;
    }

    void closeAndDelete() {
      if (fileno >= 0) {
        try {
          // adoptFd takes ownership of the raw descriptor so that close() releases it; call this
          // at most once per handle.
          ParcelFileDescriptor.adoptFd(fileno).close();
        }
        catch (IOException e) {
          logDebug("Could not close " + fileno);
        }
      }

      logDebug("OpenTemporaryFile deleting " + filename.getName());
      // Deletion happens even when the descriptor was invalid.
      filename.delete();
    }
  }

  /**
   * Delete all existing temporary files.   Do this once on startup.
   */
  void deleteTemporaryFiles() {
    if (tempDir.exists()) {
      File[] files = tempDir.listFiles();
      if (files != null) {
        for (File file : files) {
          logError("Deleting " + file);
          file.delete();
        }
      }
    }

    // Only .tmp files are removed here; completed downloads in the selected storage are kept.
    cleanDownloadDirectory(true);
    // Downloads in the storage not chosen by preference are removed in full.
    deleteDownloadedFilesInOtherStorage();
  }

  /**
   * Delete all downloaded (non-temporary) files and forget which files need updating.
   */
  public void deleteDownloadedFiles() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove("Files needing update");
    editor.apply();

    cleanDownloadDirectory(false);
  }

  /**
   * Delete all downloaded files or all temporary files from the "Downloads" subdirectory of a base directory.
   *
   * @param deleteTempFiles If true, delete only temporary (.tmp) files.  If false, delete only the other files.
   */
  private void cleanDownloadDirectory(File base, boolean deleteTempFiles) {
    if (base == null)
      return;

    File destinationDir = new File(base, "Downloads");
    // mkdirs is called so an absent Downloads directory is created; a failed creation leaves
    // nothing to list.
    destinationDir.mkdirs();
    if (destinationDir.exists()) {
      File[] fileList = destinationDir.listFiles();
      if (fileList != null)
        for (File f : fileList) {
          String filename = f.toString();
          int len = filename.length();
          // The full path is tested, but only its final four characters matter, so the suffix
          // check still works.
          boolean tmp = len > 4 && filename.substring(len - 4, len).equals(".tmp");
          // Deletes the file only when its temporary status matches the requested mode, so one
          // pass never removes both kinds.
          if (tmp == deleteTempFiles) {
            if (deleteTempFiles)
              logError("Deleting " + f);
            else
              logVerbose("Deleting " + f);
            f.delete();
          }
        }
    }
  }

  /**
   * Delete all downloaded files or temporary files in every base directory.
   *
   * @param deleteTempFiles If true, delete only temporary files.
   *                        If false, delete only the other files.
   */
  private void cleanDownloadDirectory(boolean deleteTempFiles) {
    File baseDirectories[] = getMusicDownloadBaseDirectories();
    for (File base : baseDirectories) {
      cleanDownloadDirectory(base, deleteTempFiles);
    }
  }

  /**
   * Convenience routine for creating a temporary file.
   *
   * @return Temporary file that has been created (but is not open).
   */
  private File createTemporaryFileName() throws IOException {
    logDebug("createTemporaryFilename()");

    logDebug("tempDir = " + tempDir);
    tempDir.mkdirs();
    logDebug("mkdirs() succeeded.");

    // Create a new temporary file and return it.
    return File.createTempFile("univ", ".mp3", tempDir);
  }

  /**
   * Returns an open temporary file, or null if creation failed (unusual).
   *
   * @return a valid temporary file handle, or null if the attempt failed (which should be rare).
   */
  public OpenTemporaryFile getOpenTemporaryFile() {
    try {
      File tempFilename = createTemporaryFileName();
      logDebug("Created temporary file " + tempFilename);

      RandomAccessFile raf = new RandomAccessFile(tempFilename, "rw");
      logDebug("Created output stream.");

      // The descriptor is duplicated so it stays valid after raf is closed; detachFd hands
      // ownership of the raw int to the caller.
      ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(raf.getFD());
      int fileno = pfd.detachFd();
      raf.close();

      logDebug("Returned handle " + fileno);

      return new OpenTemporaryFile(tempFilename, fileno);
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * A temporary file, or a handle to a temporary file
   */
  public class TemporaryFile {
    private File file;

    public File getFile() {
      return file;
    }

    public String getFilename() {
      return file != null ? file.getPath() : null;
    }

    void close() {
      if (file != null) {
        logDebug("Deleted temporary file " + file);
        file.delete();
        // Clearing the field makes a second close() do nothing.
        file = null;
      }
    }

    TemporaryFile(File file) {
      this.file = file;
    }

    @Override
    public String toString() {
      String filename = getFilename();
      return "File(" + (filename != null ? filename : "") + ")";
    }
  }

  /**
   * Given an album identifier like "sunday", return the Asset found somewhere (i.e. bundle or downloads) or null.
   */
  public Asset assetNamed(String albumIdentifier) {
    Asset asset;

    // A downloaded copy takes precedence over the one bundled in the app's assets.
    asset = assetWithinDownloads(albumIdentifier);
    if (asset != null)
      return asset;

    return assetWithinBundle(albumIdentifier);
  }

  /**
   * Open an asset within the bundle.
   *
   * @return valid asset, or null on failure (probably unusual).
   */
  private Asset assetWithinBundle(String albumIdentifier) {
    AssetFileDescriptor af;
    try {
      // Fails for assets stored compressed, because openFd needs an uncompressed entry; null is
      // returned then.
      af = assetManager.openFd(albumIdentifier + ".mp3");
    }
    catch (IOException e) {
      return null;
    }
    Asset asset = new Asset(albumIdentifier, af);
    logDebug("Opened asset " + asset.toString());

    return asset;
  }

  /**
   * Given an album identifier like "sunday", return the Asset within our downloads or null if it does not exist.
   *
   * @param albumIdentifier identifier like "sunday"
   * @return null, if nonexistent within downloads, else asset.
   */
  private Asset assetWithinDownloads(String albumIdentifier) {
    File assetFile = filenameWithinDownloads(albumIdentifier);
    if (assetFile == null)
      return null;
    return assetFile.exists() ? assetFromFile(assetFile, albumIdentifier) : null;
  }

  /**
   * Turn a file into a usable Asset, or null on failure.
   */
  Asset assetFromFile(File assetFile, String albumIdentifier) {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(assetFile);
      // The duplicate outlives fis, which is closed in finally; the AssetFileDescriptor then owns
      // the duplicate.
      ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fis.getFD());
      long fileLength = pfd.getStatSize();
      logDebug("File length = " + fileLength);
      // A downloaded file is exposed as one whole region, with offset 0 and length equal to its
      // size.
      AssetFileDescriptor af = new AssetFileDescriptor(pfd, 0, fileLength);
      return new Asset(albumIdentifier, af);
    }
    catch (IOException e) {
      return null;
    }
    finally {
      if (fis != null)
        try { fis.close(); } catch (IOException ignored) { }
    }
  }

  /**
   * A music file, opened from the bundle or from downloads.
   */
  public class Asset {
    final AssetFileDescriptor assetFileDescriptor;
    // We keep this independently.
    long offset, length;
    String filename;
    FileDescriptor fdesc;

    /**
     * Return a duplicated handle, which must be closed by the caller.
     *
     * @return
     *      If non-negative, handle is valid.
     *      If -1, creation of the handle failed.
     */
    int handle() {
      try {
        // The duplicate covers the whole underlying file; readers must apply offset and length
        // themselves, because bundled assets share one file.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fdesc);
        int fileno = pfd.detachFd();
        // Closing pfd after detachFd leaves the detached descriptor open for the caller.
        pfd.close();
        return fileno;
      }
      catch (IOException e) {
        return -1;
      }
    }

    Asset(String filename, AssetFileDescriptor assetFileDescriptor) {
      this.assetFileDescriptor = assetFileDescriptor;
      this.filename = filename;
      // Cached on construction so they stay readable after close().
      offset = assetFileDescriptor.getStartOffset();
      length = assetFileDescriptor.getLength();
      logDebug("Asset: offset = " + offset + ", length = " + length + ".");
      fdesc = assetFileDescriptor.getFileDescriptor();
    }

    void close() {
      logDebug("Asset " + filename + ": close()");
      try {
        assetFileDescriptor.close();
      }
      catch (IOException ignored) {
      }
    }

    @Override
    public String toString() {
      return filename + "(" + offset + "+" + length + ")";
    }
  }

  boolean copyContentToDestination(String source, File destinationFile) {
    // Any earlier file is removed first, so a failed copy leaves no old content under this name.
    destinationFile.delete();

    InputStream inputStream = null;
    FileOutputStream fileOutputStream = null;

    try {
      // openInputStream may return null; read() on it would then throw a NullPointerException,
      // which this catch does not handle.
      inputStream = context.getContentResolver().openInputStream(Uri.parse(source));

      fileOutputStream = new FileOutputStream(destinationFile, false);

      int buffersize = 1024 * 16;
      int got;
      byte[] buffer = new byte[buffersize];

      long cumulative = 0;
      // Stops at end of stream (-1); a read of 0 bytes just continues.
      while ((got = inputStream.read(buffer)) >= 0) {
        cumulative += got;
        fileOutputStream.write(buffer, 0, got);
      }
      fileOutputStream.close();

      logDebug("Bytes copied = " + cumulative);
      return true;
    }
    catch (IOException e) {
      // A partly written destination file is left in place on failure.
      return false;
    }
    finally {
      if (inputStream != null)
        try {
          inputStream.close();
        }
        catch (IOException ignored) {
        }
      if (fileOutputStream != null)
        try {
          // A second close after the one in the try block has no effect on an already closed
          // stream.
          fileOutputStream.close();
        }
        catch (IOException e) {
        }
    }
  }

  /**
   * Make the "soup" directory under the base directory if necessary.
   *
   * @return directory for soup files, or null if it does not exist.
   */
  public static File soupDirectory() {
    File music = musicFiles.getMusicDownloadBaseDirectory();
    if (music == null)
      return null;
    File soup = new File(music, "soup");
    soup.mkdirs();
    if (!soup.exists())
      return null;
    return soup;
  }

  private static File soupDirectoryOnBase(File music) {
    if (music == null)
      return null;

    File soup = new File(music, "soup");
    if (!soup.exists())
      return null;
    return soup;
  }

  /**
   * Make the "soup/cache" directory under the base directory if necessary.
   *
   * @return directory for soup cache files, or null if it does not exist.
   */
  public static File soupCacheDirectory() {
    File music = musicFiles.getMusicDownloadBaseDirectory();
    if (music == null)
      return null;

    File soupCache = new File(music, "soup/cache");
    soupCache.mkdirs();
    if (!soupCache.exists())
      return null;
    return soupCache;
  }

  private static File soupCacheDirectoryOnBase(File music) {
    if (music == null)
      return null;

    File soupCache = new File(music, "soup/cache");
    if (!soupCache.exists())
      return null;
    return soupCache;
  }

  public static File soupIndexDirectory() {
    File music = musicFiles.getMusicDownloadBaseDirectory();
    if (music == null)
      return null;

    // The soup index lives directly in the base directory, not in a subdirectory.
    music.mkdirs();
    if (!music.exists())
      return null;
    return music;
  }

  private static File soupIndexDirectoryOnBase(File music) {
    return music;
  }

  /**
   * Clean everything associated with the soup.
   */
  private void cleanSoupDirectoriesOnBase(File base) {
    if (base == null)
      return;

    File soup = soupDirectoryOnBase(base);
    if (soup != null)
      emptyDirectory(soup);

    File soupCache = soupCacheDirectoryOnBase(base);
    if (soupCache != null)
      emptyDirectory(soupCache);

    File soupIndex = soupIndexDirectoryOnBase(base);
    if (soupIndex != null)
      UnivAudio.soupFile("").delete();
  }

  /**
   * Delete a directory and its contents, recursively as necessary.
   * Does nothing on any problem (unusual).
   */
  private void emptyDirectory(File dir) {
    if (dir == null)
      return;

    if (!dir.exists())
      return;

    File files[] = dir.listFiles();

    if (files != null)
      for (File f : files) {
        // Children are emptied first, because File.delete() does not remove a directory that still
        // has entries.
        if (f.isDirectory())
          emptyDirectory(f);

        logVerbose("emptyDirectory: " + f.getAbsolutePath());
        f.delete();
      }

    dir.delete();
  }

  public static void purgeOldSoupCache() {
    // The long literal keeps the multiplication in 64 bits; for example 30 days gives 2592000000
    // ms, which would overflow an int.
    long fileLimitMillis = System.currentTimeMillis() - UnivAudio.CACHE_FILE_MAXIMUM_DAYS() * 86400000L;

    // Purge old files from within soup/cache.
    File soupCacheDir = soupCacheDirectory();
    if (soupCacheDir != null) {
      File files[] = soupCacheDir.listFiles();
      // listFiles() can return null if the directory cannot be read, and then nothing is purged.
      if (files != null)
      for (File f : files)
        if (f.lastModified() < fileLimitMillis)
          f.delete();
    }
  }

  /**
   * @return File corresponding to given albumIdentifier, whether or not it exists, or null.
   */
  public static File filenameWithinDownloads(String albumIdentifier) {
    File musicDownloadBaseDirectory = musicFiles.getMusicDownloadBaseDirectory();
    if (musicDownloadBaseDirectory == null)
      return null;
    File destinationDir = new File(musicDownloadBaseDirectory, "Downloads");
    destinationDir.mkdirs();
    if (!destinationDir.exists())
      return null;
    // The path is returned whether or not the file exists; the Downloads directory is created as a
    // side effect.
    return new File(destinationDir, albumIdentifier + ".mp3");
  }

  /**
   * @return File in "Incoming" corresponding to given name, whether or not it exists, or null.
   */
  public static File filenameWithinIncoming(String tempName) {
    File musicDownloadBaseDirectory = musicFiles.getMusicDownloadBaseDirectory();
    if (musicDownloadBaseDirectory == null)
      return null;
    File destinationDir = new File(musicDownloadBaseDirectory, "Incoming");
    destinationDir.mkdirs();
    if (!destinationDir.exists())
      return null;
    return new File(destinationDir, tempName + ".mp3");
  }

  /**
   * Remove all incoming files except perhaps those in a given set.
   */
  public static void removeIncomingFilesExcept(Set<String> preserved) {
    File musicDownloadBaseDirectory = musicFiles.getMusicDownloadBaseDirectory();
    if (musicDownloadBaseDirectory == null)
      return;
    File destinationDir = new File(musicDownloadBaseDirectory, "Incoming");
    if (!destinationDir.exists())
      return;
    File[] incomingFiles = destinationDir.listFiles();
    if (incomingFiles == null)
      return;

    for (File f : incomingFiles) {
      String name = f.getName();
      // Everything from the first dot on is ignored, so "abc.part.mp3" is matched as "abc".
      int dot = name.indexOf('.');
      if (dot >= 0)
        name = name.substring(0, dot);

      // A null set preserves nothing, so every incoming file is deleted.
      if (preserved != null && preserved.contains(name))
        logDebug("Preserving " + name);
      else {
        logVerbose("Deleting " + f);
        f.delete();
      }
    }
  }

  public static boolean canDownload() {
    // The "dummy" name is never written; the call only checks that Incoming can be created.
    return filenameWithinIncoming("dummy") != null;
  }

  /**
   * Return the base directory for downloads and also general music files.
   *
   * @return If no directories returned valid, return null; otherwise return the first else as requested by
   * preference.
   */
  public File getMusicDownloadBaseDirectory() {
    File[] dirs = getMusicDownloadBaseDirectories();
    if (dirs.length == 0) {
      // Even phone-based external memory may not be present.
      return null;
    }

    // Index 1 is taken to be the SD card; with a single storage it falls back to 0.
    int request = useSDCard() ? 1 : 0;
    if (request < 0 || request >= dirs.length)
      request = 0;

    return dirs[request];
  }

  /**
   * Return TRUE if preference is set to use an SDCard in preference to on-phone external memory.
   */
  public boolean useSDCard() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean("Music on SD card", false);
  }

  private void listAllFiles(File dir) throws IOException {
    File[] fileList = dir.listFiles();
    if (fileList != null) {
      for (File child : fileList) {
        listAllFiles(child);
      }
    }
  }

  /**
   * Return all possible directories, including (phone-based) external memory and then SD card memory.
   *
   * @return list of all directories, or empty.
   */
  public File[] getMusicDownloadBaseDirectories() {
    // Returned entries can be null when a storage volume is unmounted; those are dropped, so
    // indexes can shift.
    File[] dirs = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_MUSIC);

    ArrayList<File> destinations = new ArrayList<File>();

    int count = 0;
    if (dirs != null) {
      for (File dir : dirs)
        if (dir != null) {
          destinations.add(dir);
          ++count;
        }
    }

    File base[] = new File[count];
    destinations.toArray(base);

    return base;
  }

  /**
   * Delete all downloads in storage other than the selected one.
   */
  public void deleteDownloadedFilesInOtherStorage() {
    File[] dirs = getMusicDownloadBaseDirectories();

    // True if preferring SD card, false if preferring internal memory.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean preferenceSetting = prefs.getBoolean("Music on SD card", false);

    int selectedIndex = preferenceSetting ? 1 : 0;
    if (selectedIndex < 0 || selectedIndex >= dirs.length)
      selectedIndex = 0;

    // Only the first two storage volumes are ever cleaned.
    int finalToClean = 2;
    for (int i = 0; i < dirs.length; ++i) {
      if (i < finalToClean && i != selectedIndex) {
        cleanDownloadDirectory(dirs[i], false);
        // Both passes are needed, because each pass deletes only one kind of file.
        cleanDownloadDirectory(dirs[i], true);
        cleanSoupDirectoriesOnBase(dirs[i]);
      }
    }
  }

  /**
   * Return a report of downloaded files and available space.
   */
  public String reportDownloadedFiles() {
    ArrayList<String> paragraphs = new ArrayList<String>();

    // The pass with update 0 covers albums from allAlbumIdentifiers(false), and the pass with
    // update 1 covers allAlbumIdentifiers(true).
    for (int update = 0; update <= 1; ++update) {
      int[] identifiers = UnivAudio.allAlbumIdentifiers(update == 1);
      for (int ID : identifiers) {
        String filename = UnivAudio.getAlbumFilename(ID);
        if (filename == null)
          continue;

        File f = filenameWithinDownloads(filename);
        if (f == null || !f.exists())
          continue;
        long fileLength = f.length();
        long fileDate = f.lastModified();
        long fileMB = fileLength / MEGABYTES;

        StringBuilder buf = new StringBuilder();
        buf.append(' ');
        buf.append(filename);
        buf.append(' ');
        Formatter ft = new Formatter(buf);
        // Formats as day-month-year, for example "5-Mar-2021"; the width of the day varies.
        ft.format("%1$te-%1$tb-%1$tY", fileDate);
        buf.append(' ');
        buf.append(fileMB);
        buf.append("MB");

        if (musicFiles.fileNeedsUpdate(filename))
          buf.append('+');

        paragraphs.add(buf.toString());
      }
    }

    // Sorting starts at the album name, because every line begins with a space.
    Collections.sort(paragraphs);

    // Show space occupied by soup files.
    String soups = SoupManager.manager().soupIndexSizeReport();
    if (soups.length() > 0)
      paragraphs.add(soups);

    // Show space occupied by soup cache files.
    soups = SoupManager.manager().soupFileSizeReport();
    if (soups.length() > 0)
      paragraphs.add(soups);

    // Show hot albums being cached.
    String hot = SoupManager.manager().hotAlbumReport();
    if (hot.length() > 0)
      paragraphs.add("   albums: " + hot + "\n");

    // Show if caching is halted.
    String halted = SoupManager.manager().haltedState();
    if (halted.length() > 0)
      paragraphs.add("Halted: " + halted);

    // Merge everything together.
    StringBuilder buf = new StringBuilder();
    // Becomes true once a paragraph is written, so newlines go only between paragraphs.
    boolean paragraphWritten = false;
    for (String paragraph : paragraphs) {
      if (paragraphWritten)
        buf.append('\n');
      buf.append(paragraph);
      paragraphWritten = true;
    }

    // Show where we are keeping downloads.
    File[] dirs = musicFiles.getMusicDownloadBaseDirectories();
    if (dirs.length >= 1) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      boolean useSDCard = prefs.getBoolean("Music on SD card", false);

      if (paragraphWritten)
        buf.append("\n\n");

      for (int i = 0; i < dirs.length; ++i) {
        buf.append(i);
        buf.append(' ');
        buf.append(dirs[i].getPath());
        long available = dirs[i].getUsableSpace();
        if (available > 0)
          buf.append(" " + (available / MEGABYTES) + "MB");

        // This marker uses the raw preference, so it can mark index 1 even when only one storage
        // exists, unlike getMusicDownloadBaseDirectory().
        if (i == (useSDCard ? 1 : 0))
          buf.append(" ==");
        buf.append('\n');
      }

      try {
        buf.append(cacheDir);
        buf.append(' ');
        // cacheDir may be null; the catch absorbs the resulting exception.
        long available = cacheDir.getUsableSpace();
        if (available > 0)
          buf.append(" " + (available / MEGABYTES) + "MB");
        buf.append('\n');
      }
      catch (Exception e) {
      }
    }

    return buf.toString();
  }

}
