/*
 * Groups the types that describe downloads and report their progress. A Name identifies an item by
 * type and key and derives its partial (".download") and metadata (".data") file paths from the
 * subclass's filename(). NameAndSize pairs a Name with an expected size and builds the request
 * URL, appending serial, id and size query parameters as they apply. Progress listeners reach
 * their target only through a WeakReference, and the batched variant keeps at most one report
 * pending on the main thread at a time. DownloadSerial keeps static counters shared by every
 * caller of serial().
 */
package com.zensanex.android;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

class Download {

    interface ProgressListenerXXX {
        void progressStateChanged();
    }

    /**
     * Byte counts for one download, where bytesReceivedOverall includes bytesReceivedPreviously.
     */
    static class Progress {

        long bytesReceivedPreviously;
        long bytesReceivedOverall;
        long fileSize;

        Progress(long bytesReceivedPreviously, long bytesReceivedOverall, long fileSize) {
            this.bytesReceivedPreviously = bytesReceivedPreviously;
            this.bytesReceivedOverall = bytesReceivedOverall;
            this.fileSize = fileSize;
        }

        public String toString() {
            // With no earlier bytes it prints "received/size", for example "1000/2000"; otherwise
            // it splits the total, so previous 300, overall 1000, size 2000 gives "300+700/2000".
            if (bytesReceivedPreviously == 0)
                return bytesReceivedOverall + "/" + fileSize;
            else
                return bytesReceivedPreviously + "+" + (bytesReceivedOverall - bytesReceivedPreviously) + "/" + fileSize;
        }
    }

    interface ProgressSource {
        void setProgressReceiver(ProgressListenerFor<?> listener);

        Progress getProgress();
    }

    // Holds its target weakly so that a listener does not keep it alive
    public static abstract class ProgressListenerFor<T> {


        /**
         * Once the target has been collected, notifications are dropped without calling the
         * abstract method.
         */
        final WeakReference<T> myself;

        ProgressListenerFor(T self) {
            myself = new WeakReference<T>(self);
        }

        abstract void progressStateChanged(T mySelf);

        /**
         * Reads the reference once into a local, so the target cannot be collected between the
         * null check and the call.
         */
        public void progressStateChanged() {
            T self = myself.get();
            if (self != null)
                progressStateChanged(self);
        }
    }

    // reports progress at most once every 100ms:
    // effectively this collapses a burst of progress notifications to just one to save work
    public static abstract class BatchedProgressListenerFor<T> extends ProgressListenerFor<T> {


        final int interval;
        /**
         * Set by the first notification and cleared by the posted runnable, so a burst of calls
         * schedules a single report.
         */
        private final AtomicBoolean reportIsInFlight = new AtomicBoolean(false);
        /**
         * Bound to the main looper, so progressStateChanged(T) runs on the UI thread whatever
         * thread reported the progress.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        BatchedProgressListenerFor(T self, int interval) {
            super(self);
            this.interval = interval;
        }

        public void progressStateChanged() {
            // getAndSet returns the old value: only the call that flips it from false to true
            // schedules a report, and later calls rely on that pending report to read the current
            // state when it runs.
            if (reportIsInFlight.getAndSet(true))
                return;
            int interval_ms = 100;
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Cleared before delivering, so a notification that arrives during delivery
                    // schedules a fresh report rather than being lost.
                    reportIsInFlight.getAndSet(false);
                    T self = BatchedProgressListenerFor.this.myself.get();
                    if (self != null)
                        BatchedProgressListenerFor.this.progressStateChanged(self);
                }
            };
            handler.postDelayed(r, interval_ms);
        }
    }

    static class NameAndSize {

        final Name name;
        final long size;
        /**
         * When true, url() targets the shared multiple-chunks address instead of the name's own
         * URL.
         */
        final boolean isMultipleChunks;

        NameAndSize(Name name) {
            this.name = name;
            this.size = 0;
            this.isMultipleChunks = false;
        }

        /**
         * Builds a request marked as multi-chunk; the other constructors leave the flag false.
         */
        static NameAndSize MultipleChunkRequest(Name name, long size) {
            return new NameAndSize(name, size, true);
        }

        NameAndSize(Name name, long size) {
            this.name = name;
            this.size = size;
            this.isMultipleChunks = false;
        }

        public NameAndSize(Name name, long size, boolean isMultipleChunks) {
            this.name = name;
            this.size = size;
            this.isMultipleChunks = isMultipleChunks;
        }

        public URL url() {
            // The query string is built on top of this base, so a multi-chunk URL carries no trace
            // of the name itself.
            String s = isMultipleChunks ? UnivAudio.MultipleChunksURLOnServer(UnivApplication.http__()) : name.url().toString();
            // The first parameter is prefixed with '?' and every later one with '&'; for example a
            // multi-chunk request with id 42 and size 500 ends "?serial=1.N&id=42&size=500".
            char sep = '?';
            if (isMultipleChunks) {
                s += sep + "serial=" + DownloadSerial.serial();
                sep = '&';
            }
            int id = ZensanexState.state.getUniqueID();
            // An id of 0 leaves the parameter out.
            if (id != 0) {
                s += sep + "id=" + id;
                sep = '&';
            }
            // A size of zero or less is left out, which is the case for the single-argument
            // constructor.
            if (size > 0)
                s += sep + "size=" + size;
            // When the string is not a valid URL the exception is swallowed and null is returned,
            // so callers must handle null.
            URL result = null;
            try {
                result = new URL(s);
            } catch (MalformedURLException e) {
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (! (o instanceof NameAndSize))
                return false;
            NameAndSize other = (NameAndSize)o;
            // The multi-chunk flag is ignored as well, so a HashSet keeps only the first of two
            // requests for the same name.
            return name.equals(other.name); // not size!
        }

        @Override
        public int hashCode() {
            return name.hashCode(); // not size!
        }
    }

    static class NamesAndSizes {
        /**
         * Joins the four-character compact form of each name with single spaces; an empty array
         * gives "".
         */
        static String toCompactString(NameAndSize[] namesAndSizes) {
            String s = "";
            String sep = "";
            for (NameAndSize n : namesAndSizes) {
                s += sep;
                s += n.name.toCompactString();
                sep = " ";
            }
            return s;
        }
    }

    enum Type {
        ILLUSTRATION,
        AUDIO,
        PODCAST,
        UPDATE_CHECK
    }

    static class DownloadSerial {

        /**
         * Computed lazily, once, from the wall clock modulo 1,000,000, so it lies in 0..999999; a
         * result of 0 is recomputed on the next call.
         */
        static int base = 0;
        static int sub = 0;

        static String serial() {
            if (base == 0)
                base = (int) (System.currentTimeMillis() % (1000 * 1000));

            // sub rises by one on every call, so successive serials read "1.base", "2.base" and so
            // on.
            sub++;
            return sub + "." + base;
        }
    }

    abstract static class Name implements Comparable<Name> {

        public final Type type;
        public final String key;

        protected Name(Type type, String key) {
            this.key = key;
            this.type = type;
        }

        /**
         * Subclasses supply the final path; the partial and metadata paths are derived from it by
         * adding a suffix.
         */
        abstract public File filename();

        public File partialFilename() {
            return new File(filename().getPath() + ".download");
        }

        public File metadataFilename() {
            return new File(filename().getPath() + ".data");
        }

        public boolean isAudioIndex() { return false; }

        abstract public URL url();

        /**
         * Equality on type and key agrees with hashCode and compareTo, so Names behave
         * consistently in hash sets and sorted collections.
         */
        public boolean equals(Object o) {
            if (!(o instanceof Name))
                return false;
            Name other = (Name) o;
            return this.type == other.type && this.key.equals(other.key);
        }

        public int hashCode() {

            return this.type.hashCode() ^ this.key.hashCode();
        }

        public int compareTo(Name other) {

            // Enums compare by declaration order, so ILLUSTRATION sorts before AUDIO, PODCAST and
            // UPDATE_CHECK; ties are broken by key.
            int typeComparison = this.type.compareTo(other.type);
            return typeComparison != 0 ? typeComparison : this.key.compareTo(other.key);
        }

        public String toCompactString() {

            // Pads with '?' and keeps the first four characters: "ab" gives "ab??" and "abcdef"
            // gives "abcd".
            return (this.key + "????").substring(0, 4);
        }
    }
}
