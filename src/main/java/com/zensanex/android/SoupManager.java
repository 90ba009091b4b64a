package com.zensanex.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Formatter;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class SoupManager {
    private static final String CLASSNAME = "SoupManager";

    /** Every how many seconds do we try to connect to the server to see if the index file has been updated. */
    static final int SECONDS_BETWEEN_INDEX_CHECKS = 7 * 24 * 60 * 60;

    private static void logDebug(String s) { Log.d(CLASSNAME, s); }
    private static void logInfo(String s) { Log.i(CLASSNAME, s); }
    private static void logError(String s) { Log.e(CLASSNAME, s); }
    private static void logWarning(String s) { Log.w(CLASSNAME, s); }
    private static void logVerbose(String s) { Log.v(CLASSNAME, s); }

    /** Holder class for creating singleton. */
    private static class LazyHolder {
        static final SoupManager INSTANCE = new SoupManager();
    }

    /** The only SoupManager. */
    public static final SoupManager manager() { return SoupManager.LazyHolder.INSTANCE; }

    /** All SoupManager methods are done in this thread. */
    private static final Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        final ThreadFactory tf = Executors.defaultThreadFactory();
        final AtomicInteger serial = new AtomicInteger(0);
        @Override
        public Thread newThread(Runnable r) {
            Thread t = tf.newThread(r);
            int i = serial.getAndIncrement();
            // The first thread is named after the class; any replacement thread gets a "+n"
            // suffix.
            String name = CLASSNAME + (i == 0 ? "" : "+" + i);
            t.setName(name);
            return t;
        }
    });

    //==========================================================================
    // Settings and haltedByError are only used from within the 'executor' thread:
    //==========================================================================

    private boolean boostedLauds;           // Whether Lauds is boosted.
    private int hoursMainLanguage = -1;     // Main language for the Hours; -1 = not initialized yet
    private boolean useRSV = false;         // Whether to use the RSV.
    private boolean useESV = false;         // Whether to use the ESV.
    private boolean twoYearCycle = false;   // Whether the two-year cycle is in use.
    private int[] currentCCs = new int[0];  // Any current CCs.
    private int indexOfExtraHourChoice;     // Index of the hybrid choice in the OR.

    /**
     * Reading and clearing this in haltedState and exitHaltedState happens on the caller's thread,
     * unlike other uses.
     */
    private boolean haltedByError = false;  // When a download problem occurs that suggests that we squelch all downloading until restart.
    private int errorCausingHalt;

    private final AtomicBoolean changePosted = new AtomicBoolean();

    public void setBoostedLauds(final boolean boosted)
    {
        executor.execute(new Runnable() { @Override public void run() {
            if (SoupManager.this.boostedLauds != boosted) {
                SoupManager.this.boostedLauds = boosted;
                logDebug("boostedLauds:=" + boosted);
                postChange();
            }
        }});
    }

    public void setHoursMainLanguage(final int hours)
    {
        executor.execute(new Runnable() { @Override public void run() {
            if (SoupManager.this.hoursMainLanguage != hours) {
                SoupManager.this.hoursMainLanguage = hours;
                logDebug("hoursMainLanguage:=" + hours);
                postChange();
            }
        }});
    }

    public void setUseRSV(final boolean enabled)
    {
        executor.execute(new Runnable() { @Override public void run() {
            if (SoupManager.this.useRSV != enabled) {
                SoupManager.this.useRSV = enabled;
                logDebug("useRSV:=" + enabled);
                postChange();
            }
        }});
    }

    public void setUseESV(final boolean enabled)
    {
        executor.execute(new Runnable() { @Override public void run() {
            if (SoupManager.this.useESV != enabled) {
                SoupManager.this.useESV = enabled;
                postChange();
            }
        }});
    }

    public void setTwoYearCycle(final boolean enabled)
    {
        executor.execute(new Runnable() { @Override public void run() {
            if (SoupManager.this.twoYearCycle != enabled) {
                SoupManager.this.twoYearCycle = enabled;
                logDebug("twoYearCycle:=" + enabled);
                postChange();
            }
        }});
    }

    public void setCurrentCCs(final int[] CCs)
    {
        executor.execute(new Runnable() { @Override public void run() {
            // Arrays are compared by content, so setting an equal array does not trigger
            // maintenance; the caller's array is stored as passed.
            if (!Arrays.equals(SoupManager.this.currentCCs, CCs)) {
                SoupManager.this.currentCCs = CCs;
                logDebug("currentCCs := new value");
                postChange();
            }
        }});
    }

    public void setIndexOfHybridInOR(final int extra)
    {
        executor.execute(new Runnable() { @Override public void run() {
            if (SoupManager.this.indexOfExtraHourChoice != extra) {
                SoupManager.this.indexOfExtraHourChoice = extra;
                logDebug("indexOfExtraHourChoice:=" + extra);
                postChange();
            }
        }});
    }

    public String haltedState()
    {
        if (!haltedByError)
            return "";
        else
            return DownResult.getName(errorCausingHalt);
    }

    public void exitHaltedState()
    {
        haltedByError = false;
        postChange();
    }

    /** Let it be known to others that settings may have changed.  But wait a moment to see if any others change. */
    private void postChange()
    {
        // getAndSet makes the check and the claim one atomic step, so any number of setting
        // changes arriving on the executor and elsewhere produce at most one pending
        // handleChangedSettings until the flag is cleared.
        if (changePosted.getAndSet(true))
            return; // post only if we haven't already, otherwise return

        Handler handler = new Handler(Looper.getMainLooper());
        // The delay runs on the main looper and then hops back to the executor, so all settings
        // changed within about 10 ms are handled together in one maintenance pass.
        handler.postDelayed(new Runnable() { @Override public void run() {
            executor.execute(new Runnable() { @Override public void run() {
                // The flag is cleared before handling, on the executor, so a setting changed while
                // handleChangedSettings runs posts a fresh round instead of being lost.
                changePosted.set(false);
                handleChangedSettings();
            }});
        }}, 10); // ms
    }

    //==========================================================================
    // Executor-thread Handlers:
    //==========================================================================

    private void handleChangedSettings()
    {
        logWarning("Settings have been changed.");
        considerPerformingIndexMaintenance();
        performChunkMaintenance();
    }

    public void deleteDownloadedFiles()
    {
        executor.execute(new Runnable() { @Override public void run() {
            mythread_deleteDownloadedFiles();
        }});
    }

    private void mythread_deleteDownloadedFiles()
    {
        Soup.emptySoupDirectory();
        Soup.emptyCacheDirectory();
        deleteIndexFile();
        // The pending download list is cleared along with the files, so no kick tries to fetch
        // chunks for a deleted index.
        chunksNeedingDownload.set.clear();
        emptyHotlist();
        forgetIndexLastChecked();
        UnivAudio.forgetLoadedIndexFile();
        // Clearing the halt also posts a change, so maintenance runs again from an empty state.
        exitHaltedState();
    }

    public void afterCleaningAlienFiles()
    {
        executor.execute(new Runnable() { @Override public void run() {
            mythread_afterCleaningAlienFiles();
        }});
    }

    private void mythread_afterCleaningAlienFiles()
    {
        chunksNeedingDownload.set.clear();
        forgetIndexLastChecked();
        UnivAudio.forgetLoadedIndexFile();
        exitHaltedState();
    }

    private void deleteIndexFile()
    {
        // An empty name refers to the index file; a null path means storage is unavailable.
        MusicDownloads.Name iname = new MusicDownloads.Name("");
        File f = iname.filename();
        if (f == null)
            return;
        f.delete(); // ignore return value (might be already deleted)
    }

    public String hotAlbumReport()
    {
        String s = UnivAudio.hotAlbumReport(hotAlbums());
        if (isSoupSystemSuppressed())
        {
            s += " (suppressed)";
        }
        return s;
    }

    //======================================================================================
    // Periodic repeat check of whether the music index file has been modified on the server.
    //     and the marker file's lastModified tells when that was:
    //======================================================================================

    /// Get the file used to indicate the last time an index check was done:
    private File lastIndexCheckMarker()
    {
        MusicDownloads.Name iname = new MusicDownloads.Name("");
        File f = iname.filename();
        if (f == null)
            return null;
        // The marker sits next to the index with ".update" appended.
        return new File(f.getPath() + ".update");
    }

    boolean timeForAnIndexCheck()
    {
        long t = indexLastChecked();
        // No marker means never checked, or storage unavailable, so a check is always due.
        if (t == 0)
            return true;
        long currentTime = System.currentTimeMillis();
        long sinceLastCheck_ms = currentTime - t;
        // The long literal keeps the multiplication in long arithmetic; 604800 seconds becomes
        // 604800000 ms, a week.
        long maxms = SECONDS_BETWEEN_INDEX_CHECKS * 1000L;
        return sinceLastCheck_ms >= maxms;
    }

    long indexLastChecked()
    {
        File file = lastIndexCheckMarker();
        if (file == null || !file.exists())
            return 0; // no marker file, or couldn't get the file because storage missing
        return file.lastModified();
    }

    void forgetIndexLastChecked()
    {
        File file = lastIndexCheckMarker();
        if (file == null) return; // if couldn't get the file because storage missing
        file.delete();
    }

    void setIndexLastCheckedJustNow()
    {
        File file = lastIndexCheckMarker();
        if (file == null) return; // if couldn't get the file because storage missing
        // The marker's modification time records when the last index check happened; if it cannot
        // be created the time is not recorded and a check stays due.
        try { file.createNewFile(); } catch(IOException ex){ return; }
        file.setLastModified(System.currentTimeMillis());
    }

    public String soupIndexSizeReport()
    {
        MusicDownloads.Name iname = new MusicDownloads.Name("");
        File file = iname.filename();
        if (file == null) {
            return "";
        }
        if (!file.exists())
            return "";
        long bytes = file.length();
        long idate_ts = file.lastModified();
        // Sizes are shown in decimal megabytes, truncated; 2500000 bytes shows as 2MB.
        long mb = bytes / MusicFiles.MEGABYTES;
        StringBuilder sb = new StringBuilder();
        sb.append(" Index ");
        Formatter fmt = new Formatter(sb);
        // The date is formatted like "5-Mar-2021" from the index file's modification time.
        fmt.format("%1$te-%1$tb-%1$tY", idate_ts);
        sb.append(' ').append(mb).append("MB.");
        return sb.toString();
    }

    /**
     * The size and number of all the chunks located in the soup and cache directories.
     * @return a report about the soup. */
    public String soupFileSizeReport()
    {
        Soup.SizeAndCount inSoup = Soup.sizeOfSoupDirectory();
        Soup.SizeAndCount inCache = Soup.sizeOfCacheDirectory();
        StringBuilder sb = new StringBuilder();
        // An empty string is returned when neither directory holds any chunk.
        if (inSoup.count + inCache.count > 0) {
            sb.append(" Audio: ");
            sb.append(inSoup);
            if (inCache.count > 0) {
                sb.append(", cache ");
                sb.append(inCache);
            }
            sb.append('.');
        }
        return sb.toString();
    }

    //==========================================================================
    // Index maintenance: index file should only be downloaded if at least one
    // album is hot, and only if it's time to check (except if it is not yet
    // downloaded); and it should be checked for modification if it is time.
    //==========================================================================

    /**
     * If we can check the index for changes by the server,
     * and if it is time to do so, have us do so now.
     */
    private void schedulePossibleIndexMaintenance()
    {
        executor.execute(new Runnable() { @Override public void run() {
            considerPerformingIndexMaintenance();
        }});
    }

    private void considerPerformingIndexMaintenance()
    {
        // Suppression stops index, hotlist and chunk work alike.
        if (isSoupSystemSuppressed())
            return;
        if (!timeForAnIndexCheck())
            return;

        performIndexMaintenance();
    }

    private boolean doCheckIndex = true;

    private void performIndexMaintenance()
    {
        if (!doCheckIndex)
            return;

        if (haltedByError)
            return;

        int[] hotAlbums = hotAlbums();
        if (hotAlbums.length == 0)
            return; // no need to download an index for no reason

        MusicDownloads.Name indexName = new MusicDownloads.Name("");
        DownAtom indexAtom = new DownAtom(
                new Download.NameAndSize(indexName),
                EnumSet.of(DownAtom.Option.IF_MODIFIED),
                new IndexDownAtomCallback(this));

        // Cleared before execute so a second maintenance request made before the callback arrives
        // does not start a second index download; indexUpdated sets it back to true whatever the
        // result, so the next check can download again once it is due.
        doCheckIndex = false;

        indexAtom.execute();
    }

    /** Handle the result of trying to download the index. */
    void indexUpdated(DownAtom atom, int errorCode)
    {
        // Called from executor.
        logDebug("indexUpdated(" + DownResult.getName(errorCode) + ")");

        switch(errorCode)
        {
            // Only this code counts as success; the marker is touched even when the server reports
            // the index unchanged, so the next check waits a full SECONDS_BETWEEN_INDEX_CHECKS.
            case DownResult.SUCCESS :
                this.doCheckIndex = true;
                setIndexLastCheckedJustNow();
                if (atom.isUnchanged())
                    return; // nothing has happened
                break;

            // The following should be retried:

            case DownResult.NETWORK_ERROR :
            // These two codes are retried after a growing delay; doCheckIndex is restored so the
            // retry can actually download.
            case DownResult.READ_STREAM :
                backoffCount++;
                scheduleBackoffKick("downloadError");
                this.doCheckIndex = true;
                return;

            // Any other error halts downloading:

            default:
                // Other codes stop all downloading until exitHaltedState is called; haltedState
                // then reports the code's name.
                this.doCheckIndex = true;
                haltedByError = true;
                errorCausingHalt = errorCode;
                return;
        }

        // Handle a changed index:

        logDebug("Managing chunks after index update.");
        // Obsolete chunks are removed before maintenance so they are neither kept in the soup nor
        // counted as needed or moved from the cache.
        deleteChunksNotInIndex();
        performChunkMaintenance();
    }

    private void deleteChunksNotInIndex()
    {
        Soup.ChunkNamesAndSizes inSoup = Soup.ChunkNamesAndSizes.inSoupDirectory();
        Soup.ChunkNamesAndSizes inCache = Soup.ChunkNamesAndSizes.inCacheDirectory();
        // With both directories empty there is nothing to delete, which also avoids reading the
        // index.
        if (inSoup.set.size() == 0 && inCache.set.size() == 0)
            return;
        Soup.ChunkNamesAndSizes inIndex = UnivAudio.AllChunksInIndex();
        logDebug("Chunks in index: " + inIndex.set.size());
        inSoup.exclude(inIndex);
        if (inSoup.set.size() > 0) {
            logInfo("Deleting obsolete from soup: " + inSoup.set.size() + "chunks.");
            inSoup.removeFromSoup();
        }
        inCache.exclude(inIndex);
        if (inCache.set.size() > 0) {
            logInfo("Deleting obsolete from cache: " + inCache.set.size() + "chunks.");
            inCache.removeFromCache();
        }
    }

    boolean isSoupSystemSuppressed()
    {
        // TO DO: implement
        return false;
    }

    void setSuppressSoupSystem(boolean value)
    {
        File file = new File(MusicFiles.soupDirectory(), "suppress-soup");
        if (value)
        {
            try { file.createNewFile(); } catch(IOException e){}
        } else {
            file.delete();
        }
    }

    //===============================================================
    // Hotlist list of albums played lately.  Stored in soup.  Lines
    // in the hotlist file are in the form nnnn=timestamp, with
    // timestamps being the millis since 1970-1-1.
    //===============================================================

    Hotlist loadHotlist()
    {
        String[] lines = Utilities.ReadWholeFile(new File(MusicFiles.soupDirectory(), "hotlist.txt"));
        return Hotlist.fromStrings(lines);
    }
    void saveHotlist(Hotlist hotlist)
    {
        String[] lines = hotlist.toStrings();
        Utilities.WriteWholeFile(new File(MusicFiles.soupDirectory(), "hotlist.txt"), lines);
    }
    void emptyHotlist()
    {
        new File(MusicFiles.soupDirectory(), "hotlist.txt").delete();
    }
    int[] hotAlbums()
    {
        Hotlist list = loadHotlist();
        return list.hotAlbums(System.currentTimeMillis());
    }

    /**
     * Add an album to the list of albums whose audio is downloaded preemptively.
     * @param album the album whose audio track was just played.
     * @param hours the hour the audio track was for.
     * @return whether the collection of hot albums has changed.
     */
    private boolean addAlbumToHotlist(int album, int hours)
    {
        if (isSoupSystemSuppressed())
            return false;
        // One play can make several albums hot, depending on the Lauds boost and the extra-hour
        // choice.
        int[] albumsToAdd = UnivAudio.hotAlbumIDsForAlbum(album, hours, this.boostedLauds, this.indexOfExtraHourChoice);

        Hotlist hotlist = loadHotlist();
        long now = System.currentTimeMillis();
        boolean madeChanges = false;
        boolean shouldDownload = false;
        for (int hotAlbum : albumsToAdd) {
            // Albums the index says should not be downloaded are neither recorded nor allowed to
            // trigger an index download.
            if (!UnivAudio.shouldDownloadAlbumFromSoup(hotAlbum)) {
                continue;
            }
            shouldDownload = true;
            if (hotlist.update(hotAlbum, now))
                madeChanges = true;
        }
        // Saved even when nothing changed, so the file is rewritten on every play.
        saveHotlist(hotlist);
        // Without an index no chunks can be computed, so a first play of an eligible album fetches
        // it immediately rather than waiting for the weekly check.
        if (shouldDownload && !UnivAudio.audioIndexExists()) {
            logWarning("addAlbumToHotlist: Audio index file does not exist: downloading.");
            performIndexMaintenance();
        }
        return madeChanges;
    }

    public void noteTimeAlbumWasLastPlayed(final int album, final int hours)
    {
        executor.execute(new Runnable() { @Override public void run() {
            if (addAlbumToHotlist(album, hours))
            {
                // The hot album collection has actually changed:
                postChange();
            }
        }});
    }

    private static class Hotlist
    {
        ArrayList<HotlistEntry> list;
        Hotlist(ArrayList<HotlistEntry> list) { this.list = list; }

        static Hotlist fromStrings(String[] lines)
        {
            ArrayList<HotlistEntry> list = new ArrayList<HotlistEntry>();
            for (String line : lines)
            {
                HotlistEntry he = HotlistEntry.fromString(line);
                if (he == null)
                    continue;
                list.add(he);
            }
            return new Hotlist(list);
        }
        String[] toStrings()
        {
            ArrayList<String> lines = new ArrayList<String>();
            for (HotlistEntry he : list)
            {
                String line = he.toString();
                lines.add(line);
            }
            return lines.toArray(new String[0]);
        }
        /** Update the hotList with an album's new date.  Return whether the album has newly become hot. */
        boolean update(int album, long date)
        {
            for (HotlistEntry he : list)
            {
                if (he.albumID == album)
                {
                    // Returns true only when the album was present but had gone stale, so
                    // refreshing an already hot album reports no change.
                    boolean result = !isDateNewEnoughToBeHot(he.dateLastUsed, date);
                    /*the album is already in the list*/
                    he.dateLastUsed = date;
                    return result;
                }
            }
            // An album not yet listed is always newly hot.
            list.add(new HotlistEntry(album, date));
            return true;
        }
        /** A list of albums whose audio should be preemptively downloaded; band numbers. */
        int[] hotAlbums(long now)
        {
            ArrayList<Integer> hotbands = new ArrayList<Integer>();
            // The return value is unused; now comes from the caller.
            Utilities.today();
            for (HotlistEntry entry : list)
            {
                if (!isDateNewEnoughToBeHot(entry.dateLastUsed, now))
                    continue; // ignore date-ineligible albums
                if (!UnivAudio.shouldDownloadAlbumFromSoup(entry.albumID))
                    continue; // ignore ineligible albums
                hotbands.add(entry.albumID);
            }
            int[] result = new int[hotbands.size()];
            for (int i=0; i<result.length; i++)
            {
                result[i] = hotbands.get(i);
            }
            return result;
        }
    }

    private static class HotlistEntry
    {
        int albumID; // audio album catalog number
        long dateLastUsed;
        HotlistEntry(int album, long date) { this.albumID = album; this.dateLastUsed = date; }
        /** Turn a line in the hotlist file into an entry; return null for lines without exactly one '='. */
        static HotlistEntry fromString(String line)
        {
            // Lines not split into exactly two pieces are skipped; a non-numeric piece still
            // throws NumberFormatException from the parse calls.
            String[] pieces = line.split("=");
            if (pieces.length != 2)
                return null;
            int album = Integer.parseInt(pieces[0],10);
            long date = Long.parseLong(pieces[1],10);
            return new HotlistEntry(album, date);
        }
        @Override
        public String toString()
        {
            return albumID + "=" + dateLastUsed;
        }
    }

    private static boolean isDateNewEnoughToBeHot(long date, long now)
    {
        long maxAgeDays = UnivAudio.MAXIMUM_DAYS_FOR_HOUR_TO_COUNT_AS_HOT();
        // Hot means used within the last maxAgeDays; with 7 days and now = 1000000000000, any date
        // at or after 999395200000 qualifies. maxAgeDays is a long, so the product does not
        // overflow int.
        return date >= now - maxAgeDays * 24*60*60*1000;
    }

    //==========================================================================
    // Chunk maintenance: manage what chunks are downloaded.
    //==========================================================================

    public AtomicBoolean allowMoveToCache = new AtomicBoolean(true);

    /** The list of chunks that are needed to cover the needs of the hot albums. */
    private Soup.ChunkNamesAndSizes chunksNeedingDownload = new Soup.ChunkNamesAndSizes();

    /** Ensure that needed chunks are downloaded and unneeded ones are moved to the cache. */
    private void performChunkMaintenance()
    {
        // The need for mainlang is used to get current hot albums.
        if (hoursMainLanguage == -1)
            return;
        if (isSoupSystemSuppressed())
            return;

        int[] hotAlbums = hotAlbums();
        // Hot albums exist but the index is missing, so the index is fetched first; its callback
        // reruns chunk maintenance once it is downloaded.
        if (hotAlbums.length > 0 && !UnivAudio.audioIndexExists()) {
            logWarning("performChunkMaintenance: Audio index file does not exist: downloading.");
            performIndexMaintenance();
            return;
        }
        Soup.ChunkNamesAndSizes hotChunks =
                UnivAudio.ChunksInHotAlbums(
                        hotAlbums,
                        currentCCs,
                        hoursMainLanguage,
                        useRSV,
                        useESV,
                        twoYearCycle);
        if (hotChunks == null)
        {
            logInfo("Index absent, so no maintenance.");
            return;
        }
        logInfo("Chunks needed: " + hotChunks.size() + ".");
        Soup.ChunkNamesAndSizes inSoup = Soup.ChunkNamesAndSizes.inSoupDirectory();
        logInfo("In soup: " + inSoup.size() + ".");
        Soup.ChunkNamesAndSizes inCache = Soup.ChunkNamesAndSizes.inCacheDirectory();
        logInfo("In cache: " + inCache.size() + ".");
        // Soup chunks not needed by any hot album are moved to the cache rather than deleted, so
        // they can be restored without downloading.
        if (allowMoveToCache.get())
        {
            Soup.ChunkNamesAndSizes toCache = inSoup.excluding(hotChunks);
            if (toCache.size() != 0)
            {
                logInfo("Move to cache: " + toCache.size() + ".");
                toCache.moveFromSoupToCache();
            }
        }
        // needingDownload is computed from inSoup as listed before the move to cache, so chunks
        // just moved out are not counted here.
        Soup.ChunkNamesAndSizes needingDownload = hotChunks.excluding(inSoup);
        // Needed chunks already in the cache are moved back instead of downloaded, then dropped
        // from the download list.
        Soup.ChunkNamesAndSizes toMove = needingDownload.selecting(inCache);
        if (toMove.size() != 0)
        {
            logInfo("Move from cache: " + toMove.size() + ".");
            toMove.moveFromCacheToSoup();
            needingDownload.exclude(toMove);
        }

        chunksNeedingDownload = needingDownload;
        logInfo("Needing download: " + chunksNeedingDownload.size() + ".");
        if (chunksNeedingDownload.size() > 0)
            scheduleKick("performChunkMaintenance");
        // Old single-file audio is removed only when every needed chunk is present.
        if (chunksNeedingDownload.size() == 0)
            adjustOldStyleFilesAfterDownload(hotAlbums);
    }

    /// If the chunks for the catalog number are downloaded, don't bother keeping an old file for it.
    private void adjustOldStyleFilesAfterDownload(int[] audioAlbums)
    {
        for (int audioAlbum : audioAlbums)
        {
            if (UnivAudio.oldMP3FileExists(audioAlbum))
            {
                UnivAudio.deleteOldMP3File(audioAlbum);
            }
        }
    }

    //==========================================================================
    // DOWNLOAD MANAGEMENT:
    //==========================================================================

    public void scheduleKick(final String kickName)
    {
        executor.execute(new Runnable() { @Override public void run() {
            handleKick(kickName);
        }});
    }

    public void receiveNewsOfNetworkConnection()
    {
        // Clears the waiting-for-network flag and kicks the downloader.
        executor.execute(new Runnable() { @Override public void run() {
            handleNewsOfNetworkConnection();
        }});
    }

    public void receiveNewsOfNetworkDisconnection()
    {
        // Sets a flag that suppresses downloading until the network is connected again.
        executor.execute(new Runnable() { @Override public void run() {
            handleNewsOfNetworkDisconnection();
        }});
    }

    private final int MAX_CHUNKS_PER_REQUEST = 30;
    private final int DEFAULT_CHUNK_REQUEST_SIZE = 10 * 1000 * 1000;

    private AtomicBoolean waitingForNetwork = new AtomicBoolean(false);
    private int backoffCount = 0;
    private int downloadsInFlight = 0; // Count of download atoms in flight.

    private void handleNewsOfNetworkConnection()
    {
        waitingForNetwork.set(false);
        // A reconnect immediately tries to download anything pending.
        handleKick("networkConnected");
    }

    private void handleNewsOfNetworkDisconnection()
    {
        waitingForNetwork.set(true);
    }

    private void reportAbandonedKick(String kickName, String message)
    {
        String logLine = "Kick(" + kickName + ") abandoned: " + message;
        if (UnivApplication.application.soupLoggingRequested())
            UnivApplication.logActivity(logLine);
    }

    private void reportKick(String kickName, String message)
    {
        String logLine = "Kick(" + kickName + "): " + message;
        if (UnivApplication.application.soupLoggingRequested())
            UnivApplication.logActivity(logLine);
    }

    private void handleKick(String kickName)
    {
        // Called from the executor
        if (isSoupSystemSuppressed())
            return;
        // Only one download atom runs at a time; the success callback kicks again, so a kick
        // dropped here is not lost work.
        if (downloadsInFlight > 0)
        {
            reportAbandonedKick(kickName, "download in flight.");
            return;
        }
        if (waitingForNetwork.get())
        {
            // Everything is deferred until the network connection event arrives.
            reportAbandonedKick(kickName, "waiting for network.");
            return;
        }
        if (haltedByError)
        {
            // if haltedByError, we do not attempt to perform downloads.
            // the errorCode is likely a very specific error that suggests
            // downloading should not be attempted until the user does something.
            return;
        }
        schedulePossibleIndexMaintenance();
        DownAtom atomToExecute = null;
        boolean haveWork = chunksNeedingDownload.size() > 0;
        boolean resume = false;
        // Resuming happens only when there is no new work, so fresh chunk lists are preferred over
        // an interrupted request.
        if (!haveWork
                && DownAtom.canBeResumed(MusicDownloads.NameAndSize.MultipleChunkRequest(new Download.NameAndSize[0]).name)) {
            // Nothing new to download, but an interrupted download can be resumed.
            haveWork = true;
            resume = true;
        }
        if (!haveWork) {
            reportAbandonedKick(kickName, "nothing to download.");
            return;
        }
        if (resume)
        {
            atomToExecute = atomToResumeDownload();
            reportKick(kickName, "resuming.");
        }
        else
        {
            atomToExecute = atomForBlockOfDownloadsFrom(chunksNeedingDownload);
            reportKick(kickName, "downloading " + Download.NamesAndSizes.toCompactString(atomToExecute.chunkNamesAndSizes) + ".");
        }
        // Counted before execute so that a kick arriving before the callback is abandoned;
        // handleDownloadResult decrements it.
        downloadsInFlight++;
        atomToExecute.execute();
    }

    //==========================================================================
    // Callback from DownAtoms.  They may arrive at any time, asynchronously,
    // so they are passed over to the executor.
    //==========================================================================

    private static class DownloadCallback extends DownAtom.CallbackFor<SoupManager> {
        /**
         * Download callbacks may arrive on any thread, so each result is forwarded to the executor
         * where all state is changed.
         */
        DownloadCallback(SoupManager soupManager) { super(soupManager); }
        @Override public void call(final SoupManager soupManager, final DownAtom atom, final int errorCode) {
            Runnable completionHandler = new Runnable() { @Override public void run() {
                soupManager.handleDownloadResult(atom, errorCode);
            }};
            SoupManager.executor.execute(completionHandler);
        }
    }

    private static class IndexDownAtomCallback extends DownAtom.CallbackFor<SoupManager> {
        IndexDownAtomCallback(SoupManager soupManager) { super(soupManager); }
        @Override public void call(final SoupManager soupManager, final DownAtom atom, final int errorCode) {
            Runnable completionHandler = new Runnable() { @Override public void run() {
                soupManager.indexUpdated(atom, errorCode);
            }};
            SoupManager.executor.execute(completionHandler);
        }
    }

    private void handleDownloadResult(DownAtom atom, int result)
    {
        downloadsInFlight--;
        // Handle various results.
        if (result == DownResult.SUCCESS)
        {
            // All we need to do is to eliminate the recently-downloaded chunks
            // from chunksNeedingDownload and kick off the next block.
            chunksNeedingDownload.exclude(Soup.ChunkNamesAndSizes.inSoupDirectory());
            // A success resets the backoff so the next transient error waits 0 seconds again.
            this.backoffCount = 0; // reset this to zero after a success.
            handleKick("downloadSuccess");
            return;
        }
        reportKick("downloadResult", "" + DownResult.getName(result));
        switch(result)
        {
            case DownResult.NETWORK_ERROR :     // backoff sleep
            case DownResult.READ_STREAM :     // backoff sleep
                backoffCount++;
                scheduleBackoffKick("downloadError");
                return;

            // Any other error halts downloading:
            default:
                this.haltedByError = true;
                this.errorCausingHalt = result;
                return;
        }
    }

    private void scheduleBackoffKick(String kickName)
    {
        final int[] backoffSeconds = { 0, 5, 15, 30, 60, 300, 600 }; // seconds
        // The count is clamped to the last entry, so the wait never exceeds 600 seconds; e.g. a
        // backoffCount of 3 waits 30 seconds, and 9 waits 600.
        int backoff = backoffCount < backoffSeconds.length ? backoffCount : backoffSeconds.length - 1;
        final int secondsToWait = backoffSeconds[backoff];
        Handler handler = new Handler(Looper.getMainLooper());
        // The timer runs on the main looper and then queues the kick on the executor, so backoff
        // never blocks the executor thread.
        handler.postDelayed(new Runnable() { @Override public void run() {
            scheduleKick("backoff-" + secondsToWait);
        }}, secondsToWait * 1000);
        reportKick(kickName, "schedule backoff " + secondsToWait + ".");
    }

    private DownAtom atomToResumeDownload()
    {
        Download.NameAndSize[] noChunks = {};
        return new DownAtom(
                noChunks,
                EnumSet.of(DownAtom.Option.RESUME_ONLY),
                new DownloadCallback(this));
    }

    private DownAtom atomForBlockOfDownloadsFrom(Soup.ChunkNamesAndSizes from)
    {
        int indexOfNext = 0;
        long totalDownloadSize = 0;
        ArrayList<Download.NameAndSize> nextChunkNames = new ArrayList<Download.NameAndSize>();
        for (Soup.ChunkNameAndSize chunk : from.set)
        {
            // A block stops at 30 chunks or once the running total reaches 10 MB; the total is
            // checked before adding, so one block can exceed 10 MB by the size of its last chunk,
            // and one large chunk is always taken.
            if (indexOfNext >= MAX_CHUNKS_PER_REQUEST)
                break;
            if (totalDownloadSize >= DEFAULT_CHUNK_REQUEST_SIZE)
                break;
            MusicDownloads.Name name = new MusicDownloads.Name(chunk.name);
            nextChunkNames.add(new Download.NameAndSize(name, chunk.size));
            totalDownloadSize += chunk.size;
            indexOfNext++;
        }
        Download.NameAndSize[] blockOfChunksToDownload = nextChunkNames.toArray(new Download.NameAndSize[indexOfNext]);
        // No options means a fresh request, not a resume or conditional fetch.
        return new DownAtom(
                blockOfChunksToDownload,
                EnumSet.noneOf(DownAtom.Option.class),
                new DownloadCallback(this));
    }
}
