/*
 * Wraps the native "univ" library for album metadata, chunk-cache ("soup") file and URL lookup,
 * and the building of playable track lists. Album queries read integer or string fields by
 * selector through AlbumGetInt and AlbumGetString. The availability lists combine the native album
 * list with purchase state from Commerce. A TrackCollection builds its tracks through a native
 * builder pointer in a fixed order: init, then one or more add calls, then completeInitialisation,
 * which copies each track into Java and frees the builder. Collections are reference-counted and
 * can be reached through a static integer-handle map.
 */
package com.zensanex.android;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class UnivAudio
{
  /**
   * Loads the native library when the class initialises, so every native method below is bound
   * before first use; without it each native call would throw UnsatisfiedLinkError.
   */
  static
  {
    System.loadLibrary("univ");
  }

  private static void logDebug(String msg)
  {
    Log.d("UnivAudio", msg);
  }

  private static void logInfo(String msg)
  {
    Log.i("UnivAudio", msg);
  }

  private static void logError(String msg)
  {
    Log.e("UnivAudio", msg);
  }

  private static void logWarning(String msg)
  {
    Log.w("UnivAudio", msg);
  }

  private static void logVerbose(String msg)
  {
    Log.v("UnivAudio", msg);
  }

/**
  * Give a list of albums that the user is able to play or buy (free albums,
  * albums already bought and albums that can be purchased).
 */

public static ArrayList<Integer> availableAlbumIdentifiers()
{
  // The native list is the upper bound: the result can only shrink from it, which is why the
  // capacity is reserved at its length.
  int all[] = allAvailableAlbumIdentifiers();

  ArrayList<Integer> available = new ArrayList<Integer>();
  available.ensureCapacity(all.length);

  for (int album: all)
  {
    // The else-if chain adds each album at most once; the free check comes first, so free albums
    // never reach Commerce, and purchases are checked against the shared state's current yyyymmdd
    // date.
    if (albumIsFree(album))
    {
      available.add(album);
    }
    else if (Commerce.commerce.havePurchased(album, ZensanexState.state.dateAndCommon.yyyymmdd))
    {
      available.add(album);
    }
    else if (Commerce.commerce.canPurchase(album))
    {
      available.add(album);
    }
  }

  return available;
}

/**
  * Give a list of albums that the user actually owns (and not, e.g. free samples).
 */

public static ArrayList<Integer> boughtAlbumIdentifiers()
{
  int all[] = allAvailableAlbumIdentifiers();

  ArrayList<Integer> bought = new ArrayList<Integer>();
  bought.ensureCapacity(all.length);

  for (int album: all)
  {
    // Free albums are skipped before the purchase check, so they never appear here even if
    // Commerce reports them as purchased.
    if (albumIsFree(album))
      continue;
    
    if (Commerce.commerce.havePurchased(album, ZensanexState.state.dateAndCommon.yyyymmdd))
    {
      bought.add(album);
    }
  }

  return bought;
}

public static int[] freeAlbumIdentifiers(int[] all)
{
  // Two passes are used because the count of free albums is unknown until filtering ends; order is
  // kept, and an empty input gives an empty array.
  ArrayList<Integer> free = new ArrayList<Integer>();
  free.ensureCapacity(all.length);

  for (int album: all)
  {
    if (albumIsFree(album))
    {
      free.add(album);
    }
  }

  int[] result = new int[free.size()];
  int i = 0;

  for (int f: free)
  {
    result[i++] = f;
  }

  return result;
}

/**
  * Allocates into a Soup.ChunkNamesAndSizes
 */

public static Soup.ChunkNamesAndSizes ChunksInHotAlbums(int userAlbums[],
                                                 int buggedAlbums[],
                                                 int MARY_SCHEME,
                                                 boolean avoidBenedictus,
                                                 boolean uncachedOnly,
                                                 boolean updateMissingStartTimes)
{
  // The native call returns plain strings, which fromStrings parses into names and sizes; all six
  // flags are passed through unchanged.
  return Soup.ChunkNamesAndSizes.fromStrings
               (chunksInHotAlbums
               (userAlbums,
                buggedAlbums,
                MARY_SCHEME,
                avoidBenedictus,
                uncachedOnly,
                updateMissingStartTimes));
}

public static Soup.ChunkNamesAndSizes AllChunksInIndex()
{
  return Soup.ChunkNamesAndSizes.fromStrings(allChunksInIndex());
}
public static String getAlbumFilename(int album)
{
  return AlbumGetString(album, ALBUM_STRING_FILENAME);
}
public static String getAlbumNowPlaying(int album)
{
  return AlbumGetString(album, ALBUM_STRING_NOW_PLAYING);
}
public static String getAlbumTitle(int album)
{
  return AlbumGetString(album, ALBUM_STRING_TITLE);
}
public static String getAlbumSubtitle(int album)
{
  return AlbumGetString(album, ALBUM_STRING_SUBTITLE);
}
public static String getAlbumProductCode(int album)
{
  return AlbumGetString(album, ALBUM_STRING_PRODUCT_CODE);
}
public static String getAlbumOfferTitle(int album)
{
  return AlbumGetString(album, ALBUM_STRING_OFFER_TITLE);
}
public static String getAlbumOfferBody(int album)
{
  return AlbumGetString(album, ALBUM_STRING_OFFER_BODY);
}
public static boolean deduplicateAlbumBeforePlaying(int album)
{
  // AlbumGetInt's third argument is the value returned when the field is absent; any nonzero value
  // means true, so a missing flag reads as false.
  return AlbumGetInt(album, ALBUM_INT_DEDUPLICATE, 0) != 0;
}
public static boolean albumIsFree(int album)
{
  return AlbumGetInt(album, ALBUM_INT_FREE, 0) != 0;
}
public static int freeSampleAlbumID(int album)
{
  return AlbumGetInt(album, ALBUM_INT_FREE_SAMPLE_ALBUM_ID, 0);
}
public static boolean albumIsSubscription(int album)
{
  return AlbumGetInt(album, ALBUM_INT_SUBSCRIPTION, 0) != 0;
}
public static int underlyingAlbumID(int album)
{
  // The default is the album itself, so an album with no underlying album maps to its own
  // identifier, which is what the comparison in albumCanBePlayed relies on.
  return AlbumGetInt(album, ALBUM_INT_UNDERLYING_ALBUM_ID, album);
}

/**
  * An album can be played if its underlying album is free or has been bought
  * for the given date.
 */

public static boolean albumCanBePlayed(int album, int date)
{
	// Both the free check and the purchase check use the underlying album, never the requested
	// one, so a derived album is playable exactly when its base is.
	int underlyingAlbum = underlyingAlbumID(album);

  if (underlyingAlbum != album)
  {
    logDebug("Underlying album identifier of " + album + " is " + underlyingAlbum + ".");
  }

  if (albumIsFree(underlyingAlbum))
  {
    return true;
  }
 
  // Only the BOUGHT state counts; any other purchase state for that date gives false.
  return Commerce.commerce.purchaseState(underlyingAlbum, date) == CommerceBase.UnivPurchaseState.BOUGHT;
}

private static boolean album_is_in_soup(int album, boolean forPlaying)
{
  // Both conditions must hold: the album must be eligible for the soup, and the soup system must
  // not be suppressed globally.
  if (!albumCanBeInSoup(album))
    return false;

  if (SoupManager.manager().isSoupSystemSuppressed())
     return false;

  return true;
}


public static boolean oldMP3FileExists(int album)
{
  String path = getAlbumFilename(album);
  // A missing filename or an unresolvable download path both give false, without touching the file
  // system.
  if (path == null)
    return false;

  File file = MusicFiles.filenameWithinDownloads(path);
  if (file == null)
    return false;
    
  return file.exists();
}


public static void deleteOldMP3File(int album)
{
  String path = getAlbumFilename(album);
  // Returns silently when there is no filename or no path, so it can be called for any album.
  if (path == null)
    return;

  File file = MusicFiles.filenameWithinDownloads(path);
  if (file == null)
    return;

  logDebug("Deleting old MP3 file " + file.getName());

  file.delete();
}


public static void deleteAllOldMP3Files()
{
  // Deletes only the albums the native side lists as having old MP3 files; each goes through the
  // same null checks as a single deletion.
  int[] all = allOldMP3AlbumIDs();

  for (int album: all)
  {
    deleteOldMP3File(album);
  }
}


public static boolean shouldPlayAlbumFromSoup(int album)
{
  // Both this method and shouldDownloadAlbumFromSoup delegate to album_is_in_soup and differ only
  // in the flag they pass.
  return album_is_in_soup(album, true);
}

public static boolean shouldDownloadAlbumFromSoup(int album)
{
  return album_is_in_soup(album, false);
}



 /**
  * Both settings are read from the native get table by a fixed integer key.
  */
 static public long MAXIMUM_DAYS_FOR_HOUR_TO_COUNT_AS_HOT() {
    return get(0);
}

 static public long CACHE_FILE_MAXIMUM_DAYS() {
    return get(1);
}

public static String soupURL(String path)
{
  // The application's HTTP scheme is combined with the relative chunk path on the native side.
  return SoupURLOnServer(UnivApplication.http__(), path);
}

public static File soupFile(String path)
{
  return new File(SoupFilenameOnDisk(path));
}

/**
  * One "title*subtitle" menu entry per album.
 */

public static String[] menuEntriesForAlbums(int[] albums)
{
  String[] es = new String[albums.length];

  for (int i = 0; i < albums.length; i++)
  {
    int album = albums[i];

    String title = getAlbumTitle(album);
    String subtitle = getAlbumSubtitle(album);

    // Missing strings become empty, so an album titled "Lauds" with no subtitle yields "Lauds*";
    // the asterisk is always present.
    if (title == null)
      title = "";

    if (subtitle == null)
      subtitle = "";

    es[i] = title + "*" + subtitle;
  }

  return es;
}




private static native String SoupURLOnServer(String httpScheme, String path);
private static native String SoupFilenameOnDisk(String path);
/**
 * Expects the chunk names joined with line separators.
 */
public static native String MultipleChunksURLOnServer(String lineSeparatedChunks);
public static native boolean IsValidChunkName(String chk);



public static native long get(int key);
public static native boolean audioIndexExists();
public static native boolean saveAudioIndexFromFile(String path);
public static native boolean WriteChunksFromBatch(String batchName);
public static native void setSoupDirectory(String path);
public static native void setSoupCacheDirectory(String path);
public static native void setSoupIndexDirectory(String path);
public static native String hotAlbumReport(int userAlbums[]);
public static native void forgetLoadedIndexFile();
public static native void noteAlbumDownloaded(int album);


public static native int[] allAvailableAlbumIdentifiers();
public static native int[] allAlbumIdentifiers(boolean referenceContent);
public static native int[] allOldMP3AlbumIDs();
public static native String[] chunksNeedingDownloadForAlbum(int userAlbum, boolean progressive, boolean avoidBenedictus);

private static native int AlbumGetInt(int album, int field, int def);
private static native String  AlbumGetString(int album, int field);
private static native boolean albumCanBeInSoup(int album);
private static native       String[] chunksInHotAlbums
                                         (int userAlbums[],
                                          int buggedAlbums[],
                                          int MARY_SCHEME,
                                          boolean avoidBenedictus,
                                          boolean uncachedOnly,
                                          boolean updateMissingStartTimes);
private static native String[]          allChunksInIndex();


static MusicFiles.Asset assetForAlbum(int album)
{
  String filename = getAlbumFilename(album);
  // A null asset tells addFromAlbumIdentifier that the album cannot be read from a file; the error
  // is logged here.
  if (filename == null)
  {
    logError("Album ID " + album + ": no filename.");
    return null;
  }

  return MusicFiles.musicFiles.assetNamed(filename);
}


public static native int[]    albumIdentifiersForAlbum(int aID, boolean matchingReadingID);

private static native long createUnivAudioFile(int inputHandle, long offset, long length);
private static native void deleteUnivAudioFile(long handle);

/**
 * Builder lifecycle as TrackCollection uses it: start once, add per album, finish, read the count
 * and each track by index, then delete.
 */
private static native long startBuildingMP3TracksInFile(int outputHandle);
private static native void addToMP3TracksInFile(long outputPtr, long univAudioFile, int album);
private static native String finishBuildingMP3TracksInFile(long outputPtr, boolean mayNotFinish);
private static native int MP3TracksInFileCount(long outputPtr);
private static native void deleteMP3TracksInFile(long outputPtr);

/**
 * The field argument is one of the TRACK_* selectors matching the getter's type.
 */
private static native long         MP3TrackGetInteger
                                       (long ptrMP3TracksInFile,
                                        int index,
                                        int field);
private static native String       MP3TrackGetString
                                       (long ptrMP3TracksInFile,
                                        int index,
                                        int field);
private static native double       MP3TrackGetFloat
                                       (long ptrMP3TracksInFile,
                                        int index,
                                        int field);
private static native float[]      MP3TrackGetPoints
                                       (long ptrMP3TracksInFile,
                                        int index);

static public native int[] hotAlbumIDsForAlbum(int albumID, int hours, boolean boostedLauds, int indexOfExtraHourChoice);
 
public static native boolean overrideForAlbum(int album);

  public static native int itemForMarianAnthem();

static public final int MUSIC_IDENTIFIER_SALVE_REGINA = 1;
static public final int MUSIC_IDENTIFIER_REGINA_CAELI = 13;
static public final int MUSIC_IDENTIFIER_ALMA_REDEMPTORIS = 21;
static public final int MUSIC_IDENTIFIER_SUB_TUUM_PRAESIDIUM = 20;
static public final int MUSIC_IDENTIFIER_AVE_REGINA_CAELORUM = 22;

static public native int[] setLineNumberInClip(int album, long zensanexClip, boolean fullAP);

static public final int ALBUM_IDENTIFIER_COMPLINE = 17;
static public final int ALBUM_IDENTIFIER_MASS_READINGS = 51;

static public final int ALBUM_IDENTIFIER_COMPLINE_ENGLISH = 44;
static public final int ALBUM_IDENTIFIER_GOSPEL = 36;
static public final int ALBUM_IDENTIFIER_LAUDS = 38;
static public final int ALBUM_IDENTIFIER_ALLELUIAS = 52;
static public final int ALBUM_IDENTIFIER_ROSARY_DOWNSIDE   = 50;
static public final int ALBUM_IDENTIFIER_RSV_TEXT_PURCHASE = 49;
static public final int ALBUM_IDENTIFIER_DAYTIME_LATIN     = 34;
static public final int ALBUM_IDENTIFIER_OR                = 46;
static public final int ALBUM_IDENTIFIER_CREEDINSLOWMOTION = 53;
static public final int ALBUM_IDENTIFIER_DANM_TEXT_PURCHASE = 54;





/**
 * One track as copied out of the native builder: fileno, offset and length locate its audio bytes,
 * and points holds the per-line time marks that lineNumberForTime searches.
 */
static class Track
{
  int                                  fileno;
  long                                 offset;
  int                                  length;
  float[]                              points;

  /**
    * Index of the line playing at time t (one before the first point after t),
    * or points.length if t is past every point.
   */

  int lineNumberForTime(float t)
  {
    // For example, with points {0, 2, 5}: t = 3 stops at index 2 and gives 1, while t = -1 stops
    // at index 0 and gives -1, before any line.
    int n = points.length;

    for (int i = 0; i < n; i++)
    {
      if (t < points[i])
      {
        return i - 1;
      }
    }

    return n;
  }

  boolean                              sentenceMode;

  long                                 identifier;
  String                               name;
  String                               source;
  String                               heading;
  float                                duration;

  /**
   * Must run while the builder pointer is still valid; completeInitialisation calls it for every
   * index before deleting the builder.
   */
  void load(long ptrMP3TracksInFile, int index)
  {
    fileno                  = (int)   MP3TrackGetInteger
                                        (ptrMP3TracksInFile, index, TRACK_INTEGER_FILENO_STDIO);
    offset                  =         MP3TrackGetInteger
                                        (ptrMP3TracksInFile, index, TRACK_INTEGER_FILE_OFFSET);
    length                  = (int)   MP3TrackGetInteger
                                        (ptrMP3TracksInFile, index, TRACK_INTEGER_FILE_LENGTH);
    sentenceMode            =         MP3TrackGetInteger
                                        (ptrMP3TracksInFile, index, TRACK_INTEGER_SENTENCE_MODE)
                                        != 0;

    identifier              =         MP3TrackGetInteger
                                        (ptrMP3TracksInFile, index, TRACK_INTEGER_IDENTIFIER);

    name                    =         MP3TrackGetString
                                        (ptrMP3TracksInFile, index, TRACK_STRING_NAME);
    source                  =         MP3TrackGetString
                                        (ptrMP3TracksInFile, index, TRACK_STRING_SOURCE);
    heading                 =         MP3TrackGetString
                                        (ptrMP3TracksInFile, index, TRACK_STRING_HEADING);

    duration                = (float) MP3TrackGetFloat
                                        (ptrMP3TracksInFile, index, TRACK_FLOAT_DURATION);
    points                           = MP3TrackGetPoints
                                        (ptrMP3TracksInFile, index);

  }

  public String toString()
  {
    return "Track[" + fileno + ":" + offset + "(" + length + ") " + duration + "]";
  }
}


/**
 * A list of tracks built from one or more albums into a temporary file; useCount keeps the file
 * and the builder alive until the last user calls unuse.
 */
static class TrackCollection
{
  Track[]                   tracks;
  String                    nowPlaying;
  int                       useCount;
  private long              ptrMP3TracksInFile;
  MusicFiles.OpenTemporaryFile temp;



/**
 * Static handle table shared by all collections; handles start at 1 because the counter is
 * pre-incremented.
 */
static Map<Integer, TrackCollection> map
                                       = new HashMap<Integer, TrackCollection>();
static int                lastMapHandle
                                       = 0;


static int makeHandle(TrackCollection element)
{
  // Each registration takes a reference through use, so a collection fresh from init with useCount
  // 1 reaches 2 once registered.
  int handle = ++lastMapHandle;

  map.put(handle, element);

  element.use();

  return lastMapHandle;
}

static void freeHandle(int handle)
{
  // The collection is looked up before removal so its reference can be dropped; an unknown handle
  // removes nothing and releases nothing.
  TrackCollection element = getHandle(handle);

  map.remove(handle);

  if (element != null)
    element.unuse();
}

static TrackCollection getHandle(int handle)
{
  return map.get(handle);
}




String[] asMenuEntries()
{
  String[] es = new String[tracks.length];

  for (int i = 0; i < tracks.length; i++)
  {
    Track it = tracks[i];

    String left, right;

    left = (it.name != null)

            ? it.name
            : "";

    // The right column is the heading when it is non-empty, otherwise the source, cut at its first
    // newline: name "Psalm" with heading "Antiphon\nVerse" gives "Psalm*Antiphon".
    right = (it.heading != null && it.heading.length() != 0)

            ? it.heading

            : it.source;

    if (right != null)
    {
      int nl = right.indexOf('\n');
      if (nl >= 0)
        right = right.substring(0, nl);
    }

    // Without heading or source the entry is just the name, with no asterisk.
    es[i] = (right != null) ? left + "*" + right
                            : left;
  }

  return es;
}

void pruneToSingleTrack(int which)
{
  // An out-of-range index leaves the list unchanged.
  if (which < 0 || which >= tracks.length)
    return;

  Track t = tracks[which];

  tracks = new Track[1];

  tracks[0] = t;
}


boolean init()
{
  // The creator holds the first reference.
  useCount = 1;

  temp = MusicFiles.musicFiles.getOpenTemporaryFile();

  logDebug("Handle of temporary file = " + temp.fileno);

  // The builder is started only on a valid temporary file; on failure the builder pointer is left
  // as it was.
  if (!temp.isValid())
    return false;

  ptrMP3TracksInFile = startBuildingMP3TracksInFile(temp.fileno);

  return true;
}

void setAlbumIdentifierNowPlaying(int album)
{
  nowPlaying = getAlbumNowPlaying(album);
}


boolean addFromAlbumIdentifier(int album)
{
  // Soup albums are built from the chunk index and skip the asset path entirely.
  if (shouldPlayAlbumFromSoup(album))
  {
    return addFromAlbumIdentifierInSoup(album);
  }

  MusicFiles.Asset asset = assetForAlbum(album);

  // Without a Gospel asset, fall back to the Mass readings album.
  if (asset == null && album == ALBUM_IDENTIFIER_GOSPEL)
  {
    album = ALBUM_IDENTIFIER_MASS_READINGS;

    asset = assetForAlbum(album);
  }

  if (asset == null)
    return false;

  int inputHandle = asset.handle();

  // A handle of -1 means the asset could not be opened.
  if (inputHandle == -1)
    return false;

  logDebug("inputHandle = " + inputHandle);

  long input =
    createUnivAudioFile(inputHandle, asset.offset, asset.length);

  logInfo("UnivAudioFile opened, handle = " + Long.toHexString(input));

  try
  {
    logInfo("Building...");

    addToMP3TracksInFile(this.ptrMP3TracksInFile, input, album);

    logInfo("MP3TracksInFile created, handle = " + Long.toHexString(this.ptrMP3TracksInFile));
  }
  finally
  {
    // The native reader is deleted even if building throws; the builder keeps what was added.
    deleteUnivAudioFile(input);
  }

  return true;
}



boolean addFromAlbumIdentifierInSoup(int album)
{
  logInfo("Building from index...");

  // No audio file is opened here; the builder is given -1 in place of a reader and builds the
  // album from the index.
  addToMP3TracksInFile(this.ptrMP3TracksInFile, /* input pointer: */ -1, album);

  logInfo("MP3TracksInFile created, handle = " + Long.toHexString(this.ptrMP3TracksInFile));

  return true;
}



String completeInitialisation(boolean ok)
{
  try
  {
    // The ok flag is passed as mayNotFinish; the error message is returned to the caller after the
    // tracks are still loaded.
    String errorMessage = finishBuildingMP3TracksInFile(ptrMP3TracksInFile, ok);

    {
      int tracksInFile = MP3TracksInFileCount(ptrMP3TracksInFile);

      logInfo("Number of tracks: " + tracksInFile);

      tracks = new Track[tracksInFile];

      for (int i = 0; i < tracksInFile; i++)
      {
        tracks[i] = new Track();
        tracks[i].load(ptrMP3TracksInFile, i);
      }
    }

    return errorMessage;
  }
  finally
  {
    // The builder is freed even if loading fails, and the pointer is zeroed; the loaded Java
    // tracks remain usable, and release later deletes a zero pointer.
    deleteMP3TracksInFile(ptrMP3TracksInFile);
    ptrMP3TracksInFile = 0;
  }
}

void use()
{
  synchronized (this)
  {
    useCount++;
  }
}

void unuse()
{
  synchronized (this)
  {
    // Reaching zero releases the temporary file and builder, so every use, and every makeHandle,
    // needs a matching unuse.
    useCount--;

    if (useCount == 0)
      release();
  }
}

private void release()
{
  logDebug("TrackCollection::release");

  temp.closeAndDelete();

  deleteMP3TracksInFile(ptrMP3TracksInFile);
  ptrMP3TracksInFile = 0;
}

public String toString()
{
  return "TrackCollection[" + temp.fileno + "," + Arrays.toString(tracks) + "]";
}

}










                                 static final int ALBUM_STRING_FILENAME          = 2;

// Field selectors for AlbumGetInt, AlbumGetString and the MP3Track getters

static final int ALBUM_INT_DEDUPLICATE   = 0;

static final int ALBUM_INT_FREE = 1;

static final int ALBUM_INT_FREE_SAMPLE_ALBUM_ID = 2;

static final int ALBUM_INT_SUBSCRIPTION = 3;
static final int ALBUM_INT_UNDERLYING_ALBUM_ID = 4;
static final int ALBUM_STRING_TITLE = 0;
static final int ALBUM_STRING_NOW_PLAYING = 1;
static final int ALBUM_STRING_SUBTITLE = 3;
static final int ALBUM_STRING_OFFER_TITLE = 5;
static final int ALBUM_STRING_OFFER_BODY = 6;
static final int ALBUM_STRING_PRODUCT_CODE = 4;
/**
 * Each getter has its own selector space, so TRACK_FLOAT_DURATION and TRACK_STRING_NAME can share
 * 0 without conflict.
 */
static final int TRACK_INTEGER_FILENO_STDIO = 0;
static final int TRACK_INTEGER_FILE_OFFSET = 1;
static final int TRACK_INTEGER_FILE_LENGTH = 2;
static final int TRACK_INTEGER_SENTENCE_MODE = 3;
static final int TRACK_INTEGER_IDENTIFIER = 4;
static final int TRACK_FLOAT_DURATION = 0;
static final int TRACK_STRING_NAME = 0;
static final int TRACK_STRING_SOURCE = 1;
static final int TRACK_STRING_HEADING = 2;
}
