/*
 * Bridges the app's Java code to the native library loaded as "univ", so most members are native
 * declarations and the Java methods are thin wrappers around them. The wrappers convert types at
 * the boundary: Files to paths, Base64 strings to byte arrays, comma lists to int arrays, packed
 * 64-bit positions to Text8 objects, and flat int arrays to Rects. setCalendar and
 * setSelectableContent also push derived values into the shared SoupManager, and setCalendar keeps
 * the last calendar and order codes in static fields so repeated calls can return early. Text from
 * the library is turned into styled Spanned text by reading inline control characters. The
 * calendar list text from calendars() is parsed either into flat arrays of codes and indented
 * names, or into a tree of Entry objects linked by parent index.
 */
package com.zensanex.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TabStopSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Interface to the native Zensanex library ("univ").
 * Everything in this class is static; most of it is a thin bridge to native code.
 * @see SoupManager
 */
public final class Univ {

    /**
     * A null directory is ignored without error; otherwise the path string goes to the native
     * String overload declared further down.
     */
    public static void setIllustrationDownloadDirectory(final File directory) {
        if (directory != null) setIllustrationDownloadDirectory(directory.getPath());
    }

    /**
     * Same pattern as the directory setter: a null file does nothing, and any other file is passed
     * on as its path string.
     */
    public static void setPodcastDownloadedFilename(final File file) {
        if (file != null) setPodcastDownloadedFilename(file.getPath());
    }

    final static public void setNeedsRebuilding() { set(-1, 0);}

    /**
     * Any nonzero value from the native integer table counts as true, so 2 gives true just as 1
     * does.
     */
    final static public boolean isUsingESV() {
        return get(IS_USING_ESV) != 0;
    }

    /**
     * Uses key 0 of the native string setter, and setAppStoreRegion uses key 1, so the two setters
     * must keep distinct keys.
     */
    final static public void setLicenceLoggerContents(final String s) {
        setString(0, s);
    }

    final static public void setAppStoreRegion(final String s) {
        setString(1, s);
    }

    /**
     * Each boolean setter in this group stores 1 for true and 0 for false under its named key
     * through the integer set call, and ignores the boolean that set returns.
     */
    final static public void setMassReadingsShouldPlayGospelOnly(final boolean truth) {
        set(MASS_READINGS_PLAY_GOSPEL_ONLY, (truth ? 1 : 0));
    }

    final static public void setSilentHymnsInHours(final boolean truth) {
        set(SILENT_HYMNS_IN_HOURS, (truth ? 1 : 0));
    }

    final static public void setShouldOfferCreedInSlowMotion(final boolean truth) {
        set(SHOULD_OFFER_CREED_IN_SLOW_MOTION, (truth ? 1 : 0));
    }

    final static public void setOfferPodcasts(final boolean truth) {
        set(OFFER_PODCASTS, (truth ? 1 : 0));
    }

    final static public void setIllustrations(final boolean truth) {
        set(ILLUSTRATIONS, (truth ? 1 : 0));
    }

    /**
     * @param base64 A String of bytes encoded as by Base64. (We'll pass this on to the bridge layer.)
     */
    final static public void setUserSelections(final String base64) {
        // Base64.DEFAULT decoding accepts the line breaks that DEFAULT encoding produces, so the
        // string from getUserSelections can be fed straight back here; malformed input makes
        // Base64.decode throw IllegalArgumentException before the native layer is reached.
        setUserSelectionsByteArray(Base64.decode(base64, Base64.DEFAULT));
    }

    /**
     * @return A String of bytes encoded as by Base64. (We'll get this from the bridge layer.)
     */
    final static public String getUserSelections() {
        // DEFAULT encoding wraps lines at 76 characters and ends with a newline, so the returned
        // string contains line breaks and should not be compared with unwrapped Base64.
        return Base64.encodeToString(getUserSelectionsByteArray(), Base64.DEFAULT);
    }

    /**
     * @param base64 A String of bytes encoded as by Base64. (We'll pass this on to the bridge layer.)
     */
    final static public void setCalendarSettings(final String base64) {
        // Same round trip as the user selections: this decodes what getCalendarSettings encodes,
        // and bad Base64 throws before the native call.
        setCalendarSettingsByteArray(Base64.decode(base64, Base64.DEFAULT));
    }

    /**
     * @return A String of bytes encoded as by Base64. (We'll get this from the bridge layer.)
     */
    final static public String getCalendarSettings() {
        // The output is wrapped by Base64.DEFAULT like the other getters, and setCalendarSettings
        // accepts it unchanged.
        return Base64.encodeToString(getCalendarSettingsByteArray(), Base64.DEFAULT);
    }

    /**
     * @param values A comma-separated sequence of possibly-absent values for the SelectableContents.
     */
    final static public void setSelectableContent(@NonNull final String values) {
        // String.split drops trailing empty strings, so "1,,3" gives three values [1,0,3], "1,2,,"
        // gives only two, and an empty string gives a single value of 0.
        final String[] strs = values.split(",");
        final int[] ints = new int[strs.length];
        for (int i = 0; i < strs.length; ++i) {
            try {
                // Integer.parseInt does not trim, so " 5" fails and is stored as 0 just like an
                // empty field.
                ints[i] = Integer.parseInt(strs[i]);
            } catch (final NumberFormatException ex) {
                // Missing or unparseable values count as 0.
                ints[i] = 0;
            }
        }
        // The whole array goes to the native layer first; the SoupManager settings below are then
        // derived from the same parsed values.
        setSelectableContentArray(ints);

        // And let's set up the cc layer!
        final SoupManager soupManager = SoupManager.manager();
        // Each index is checked against the array length, because a short list leaves that setting
        // in the manager unchanged. CONTENT_LAUDS_BOOST is 13, so at least 14 values are needed,
        // and any nonzero value means true.
        if (ints.length > CONTENT_LAUDS_BOOST) {
            soupManager.setBoostedLauds(ints[CONTENT_LAUDS_BOOST] != 0);
        }

        // CONTENT_READINGCYCLE is 8, so this needs at least 9 values; a nonzero value selects the
        // two-year cycle.
        if (ints.length > CONTENT_READINGCYCLE) {
            soupManager.setTwoYearCycle(ints[CONTENT_READINGCYCLE] != 0);
        }

        // Unlike the two flags above, the raw integer is passed on. CONTENT_OR_HYBRID is 34, so at
        // least 35 values are needed.
        if (ints.length > CONTENT_OR_HYBRID) {
            soupManager.setIndexOfHybridInOR(ints[CONTENT_OR_HYBRID]);
        }
    }

    /**
     * @return A comma-separated sequence of values for the SelectableContents.
     */
    final static public String getSelectableContent() {
        // Builds the same comma format that setSelectableContent parses: [1,0,3] gives "1,0,3" and
        // an empty array gives "". After a round trip, absent or unparseable values come back as
        // 0.
        final int[] ints = getSelectableContentArray();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ints.length; ++i) {
            if (i > 0) sb.append(",");
            sb.append(ints[i]);
        }
        return sb.toString();
    }

    /**
     * The last calendar code stored by setCalendar after normalisation; it starts empty, so the
     * first call goes through unless both codes match empty strings.
     */
    private static String currentCalendar = "";
    /**
     * The order code last passed to setCalendar; it is appended directly after the calendar code
     * with no separator.
     */
    private static String currentOrder = "";

    @SuppressWarnings("unused")
    final static public String getCalendarName() {
        // Works on a local copy so the stored calendar code is left unchanged.
        String code = currentCalendar;
        if (code.equals(" ")) // This is our private marker for the null string (ordinary Roman Rite)
            code = "";

        // The name lookup uses the same joined code that setCalendar passes to the native layer,
        // e.g. calendar "USA" and order "" give "USA", with kind 1.
        return calendarName(code + currentOrder, 1);
    }

    /**
     * countryCode must not be null, because it is dereferenced below whenever the early return is
     * not taken. The early check is case-insensitive and compares against the stored, already
     * normalised codes.
     */
    final static public void setCalendar(final String countryCode, final String orderCode) {
        // Nothing to do if the calendar and order are unchanged
        if (currentCalendar != null
                && currentCalendar.equalsIgnoreCase(countryCode)
                && currentOrder != null
                && currentOrder.equalsIgnoreCase(orderCode))
            return;

        // Normalisation: "USA.Sunday" in any case becomes "USA", and an exact single space becomes
        // the empty string.
        var myCountryCode = countryCode;
        if (myCountryCode.equalsIgnoreCase("USA.Sunday"))
            myCountryCode = "USA";
        else if (myCountryCode.equals(" ")) // Marker we use for the null string (ordinary Roman Rite)
            myCountryCode = "";

        // The normalised values are stored before the native calls, so getCalendarName reflects
        // this call even while the library is rebuilding.
        currentCalendar = myCountryCode;
        currentOrder = orderCode;
        // For example, ("USA.Sunday", "") stores "USA" and "" and then sets the native calendar
        // "USA".
        setLocalCalendar(myCountryCode + orderCode);
        // currentCCs is read only after setLocalCalendar has run, so the manager receives the
        // values the library reports for the new calendar.
        SoupManager.manager().setCurrentCCs(currentCCs());
    }

    /**
     * This native overload takes an item type and a formatting flag; the Java overload below takes
     * a Text8.Range instead.
     */
    public static native String plainText(int type, boolean withFormatting);

    // It is convenient in our code to bundle two Text8.Pos's into a Text8.Range
    @NonNull
    static public String plainText(@NonNull final Text8.Range range) {
        // Both ends of the range are packed with to64bit, which is the position format the native
        // range calls expect.
        return plainTextInRange(range.start.to64bit(), range.end.to64bit());
    }

    public static LocalCalendarList localCalendarList() {
        // Parses the same calendars() text as LocalCalendars.build, but produces flat arrays of
        // codes and dash-indented display names instead of a tree.
        return LocalCalendarList.makeFromReturnedString(calendars());
    }

    public static LocalCalendarList localCalendarOrderList() {
        // Calendar orders come back in the same line format as calendars, so they go through the
        // same parser.
        return LocalCalendarList.makeFromReturnedString(calendarOrders());
    }

    public static String DatabaseDate() {
        // Formats the native date() integer through Utilities.ddMMMyyyy.
        return Utilities.ddMMMyyyy(date());
    }

    static private void markItalics(
            @NonNull final SpannableStringBuilder sb,
            final int start,
            final int end) {
        // Empty runs, such as two markup characters in a row, are skipped because
        // SpannableStringBuilder rejects zero-length SPAN_EXCLUSIVE_EXCLUSIVE spans.
        if (start == end) return;
        final StyleSpan bss = new StyleSpan(Typeface.ITALIC);
        // With exclusive-exclusive flags, text inserted later at either edge of the run is not
        // italicised.
        sb.setSpan(bss, start, end, Spannable.SPAN_INTERMEDIATE | Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    static private void markBold(
            @NonNull final SpannableStringBuilder sb,
            final int start,
            final int end) {
        // Same guard and flags as markItalics; only the span type differs.
        if (start == end) return;
        final StyleSpan bss = new StyleSpan(Typeface.BOLD);
        sb.setSpan(bss, start, end, Spannable.SPAN_INTERMEDIATE | Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    static private void markUnderline(
            @NonNull final SpannableStringBuilder sb,
            final int start,
            final int end) {
        // Same guard and flags as the other mark methods, using an UnderlineSpan.
        if (start == end) return;
        final UnderlineSpan uss = new UnderlineSpan();
        sb.setSpan(uss, start, end, Spannable.SPAN_INTERMEDIATE | Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // The bridge layer embeds these control characters in plain-text strings.
    // Each occurrence toggles its style: the first starts a styled run, the next one ends it.
    static final char MARKUP_ITALICS = 3;
    /**
     * All three values are below 32, so the append test in SpannedString sends them to the switch
     * instead of the output.
     */
    static final char MARKUP_BOLD = 4;
    static final char MARKUP_UNDERLINE = 5;

    // Converts the markup characters into spans. Every line after a newline is indented
    // by a tab, and a space directly after a newline becomes a tab as well.
    final static public Spanned SpannedString(final Context context, final String text) {
        // Output builder; its offsets drift from the input's because markup characters are dropped
        // and tabs are added.
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        // Start of the currently open styled run, or -1 if none is open
        int ssbStartItalics = -1;
        int ssbStartBold = -1;
        int ssbStartUnderline = -1;

        // For example, "a\n b" becomes "a\n\t\tb": one tab is added after the newline, and the
        // space itself is turned into a second tab.
        boolean prevCharWasNewline = false;
        for (char ch : text.toCharArray()) {
            // The tab is added before whatever follows a newline, even another newline, so
            // "a\n\nb" becomes "a\n\t\n\tb".
            if (prevCharWasNewline) ssb.append('\t');

            if (ch == ' ' && prevCharWasNewline) {
                ch = '\t';
            }
            prevCharWasNewline = (ch == '\n');
            // Other control characters, such as '\r', fail this test and match no case in the
            // switch, so they are dropped.
            if ((ch >= 32 || ch == '\n' || ch == '\t')) {
                ssb.append(ch);
            } else { // markup characters
                switch (ch) {
                    case MARKUP_ITALICS -> {
                        // Span offsets are positions in the output builder, not in text, because
                        // markup characters are never appended and added tabs shift the text.
                        if (ssbStartItalics == -1)
                            ssbStartItalics = ssb.length();
                        else {
                            markItalics(ssb, ssbStartItalics, ssb.length());
                            ssbStartItalics = -1;
                        }
                    }
                    case MARKUP_BOLD -> {
                        if (ssbStartBold == -1)
                            ssbStartBold = ssb.length();
                        else {
                            markBold(ssb, ssbStartBold, ssb.length());
                            ssbStartBold = -1;
                        }
                    }
                    case MARKUP_UNDERLINE -> {
                        if (ssbStartUnderline == -1)
                            ssbStartUnderline = ssb.length();
                        else {
                            markUnderline(ssb, ssbStartUnderline, ssb.length());
                            ssbStartUnderline = -1;
                        }
                    }
                }
            }
        }

        // Close any run whose closing mark is missing
        final int end = ssb.length();
        // A run whose closing mark is missing extends to the end of the text; runs that are
        // already closed were reset to -1 and are skipped.
        if (ssbStartItalics != -1) markItalics(ssb, ssbStartItalics, end);
        if (ssbStartBold != -1) markBold(ssb, ssbStartBold, end);
        if (ssbStartUnderline != -1) markUnderline(ssb, ssbStartUnderline, end);

        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Reads the metrics of the default display through the context's WindowManager; the
        // context must be able to provide that service.
        wm.getDefaultDisplay().getMetrics(metrics);
        // scaledDensity includes the user's font-size setting, so tab spacing grows with larger
        // text.
        final float scale = metrics.scaledDensity;

        // Tab stops every 40 scaled pixels
        final TabStopSpan.Standard standard = new TabStopSpan.Standard((int) (40.0f * scale));
        // At a scale of 2.0 the tab stops are 80 pixels apart, and the int cast truncates any
        // fraction. The span covers the whole output so that the added tabs line up.
        ssb.setSpan(standard, 0, end, Spannable.SPAN_INTERMEDIATE | Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Returns the builder itself, which is still mutable.
        return ssb;
    }

    /**
     * This is the URL of our Creed video
     */
    public static String CreedVideoURL() {
        // Reads key 0 of the native string getter.
        return getString(0);
    }

    /**
     * Getting identity requires use of our Context.
     */
    public static String getIdentity(final Context context) {
        // ANDROID_ID can be null, and "*" is then used in its place so the native identity call
        // always gets a string.
        String idAndroid = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (idAndroid == null)
            idAndroid = "*";

        // identity is private, so this method is the only path to it and always supplies a device
        // id.
        final String ident = identity(idAndroid);

        return ident;
    }

    /**
     * Checks the "regcode" and "signature" parameters of the URI against this device's identity.
     * @return The result of the native check, or 0 if either parameter is missing
     */
    public static int parseRegcode(final Context context, @NonNull final Uri uri) {
        // getQueryParameter returns decoded values, or null when a parameter is absent.
        final String code = uri.getQueryParameter("regcode");
        final String sig = uri.getQueryParameter("signature");

        if (code != null && sig != null) {
            final String identity = getIdentity(context);

            // The identity is computed again on each call instead of being cached.
            return parse(code, sig, identity);
        }

        return 0; // No purchase code available
    }

    // Sets the page height on the drawing context, then measures in the given width.
    public static float[] measureInWidthAndHeight(
            @NonNull final ZensanexDrawingContext udc,
            final int width, final int height) {
        // The page height must be set on the drawing context before measuring, because the private
        // native measure call receives only the context, width and height.
        udc.setPageHeight(height);
        return measureInWidth(udc, width, height);
    }

    // Item types returned by typesOfAllItems(); unrecognised type numbers map to ITEMTYPE_NORMAL.
    public static final int ITEMTYPE_NORMAL = 0;
    public static final int ITEMTYPE_BOOK_TOP_BAR = 1;
    public static final int ITEMTYPE_CONTAINER = 2;
    public static final int ITEMTYPE_BOOK_BOTTOM_BAR = 3;

    /**
     * Maps the native type numbers to the ITEMTYPE constants, one output entry per item.
     */
    public static int[] typesOfAllItems(final int hour) {
        final int[] codes = typeNumbersOfAllItems(hour);
        final int n = codes.length;
        final int[] types = new int[n];
        for (int j = 0; j < n; ++j) {
            final int code = codes[j];
            // For example, codes [0,1,2,3,7] give [NORMAL, TOP_BAR, CONTAINER, BOTTOM_BAR,
            // NORMAL]; negative codes also fall to NORMAL.
            switch (code) {
                case 1 -> types[j] = ITEMTYPE_BOOK_TOP_BAR;
                case 2 -> types[j] = ITEMTYPE_CONTAINER;
                case 3 -> types[j] = ITEMTYPE_BOOK_BOTTOM_BAR;
                default -> types[j] = ITEMTYPE_NORMAL;
            }
        }
        return types;
    }

    public static Text8.Pos positionClosestToPoint(
            @NonNull final ZensanexDrawingContext context,
            final float x,
            final float y) {
        // The native call returns a single packed long, which is unpacked with from64bit.
        return Text8.Pos.from64bit(position64ClosestToPoint(context, x, y));
    }

    public static Text8.Range expandedRangeFromPosition(
            @NonNull final ZensanexDrawingContext context,
            @NonNull final Text8.Pos pos,
            final boolean expandOutward) {
        // The native result holds the start of the range at index 0 and the end at index 1.
        final long[] answer = expandedRangeFromPosition(context, pos.to64bit(), expandOutward);
        return Text8.Range.from64bit(answer[0], answer[1]);
    }

    public static Text8.Range expandedRangeFromRange(
            @NonNull final ZensanexDrawingContext context,
            @NonNull final Text8.Range range) {
        // The same two-element start and end result as the position version, but here a whole
        // range is widened.
        final long[] answer = expandedRangeFromRange(context, range.start.to64bit(), range.end.to64bit());
        return Text8.Range.from64bit(answer[0], answer[1]);
    }

    public static Rect[] selectionRectangles(
            @NonNull final ZensanexDrawingContext context,
            @NonNull final Text8.Range range) {
        // The native result is flat: four ints per rectangle.
        final int[] bounds = selectionRectangles(context, range.start.to64bit(), range.end.to64bit());

        // Integer division ignores any leftover values, so a length of 10 gives 2 rectangles.
        final int nBounds = bounds.length / 4;
        final Rect[] result = new Rect[nBounds];
        for (int i = 0, j = 0; i < nBounds; ++i, j += 4) {
            // The values are read in Rect constructor order: left, top, right, bottom.
            result[i] = new Rect(bounds[j], bounds[j + 1], bounds[j + 2], bounds[j + 3]);
        }
        return result;
    }


    public static String ProductCodeTitleInSubscriptionList(final String s) {
        // Looks up the title through the native ProductTitle for the given product code.
        return ProductTitle(s);
    }

    public static void HaveAskedForReview() {
        // The native state is updated first, and only then does the application save its recency
        // data, so the save happens after the change.
        haveAskedForReview();
        UnivApplication.application.saveRecencyData();
    }

    public static void setRecencyData(final String base64) {
        // base64 must not be null, since length() is called on it. An empty string leaves the
        // native recency data untouched, and other input is decoded with the same Base64 rules as
        // the other setters.
        if (base64.length() > 0) { // An empty string leaves the recency data unchanged
            setRecencyDataByteArray(Base64.decode(base64, Base64.DEFAULT));
        }
    }

    /**
     * @return A String of bytes encoded as by Base64. (We'll get this from the bridge layer.)
     */
    public static String getRecencyData() {
        // The output is wrapped like the other DEFAULT encodings, and setRecencyData accepts it as
        // is.
        return Base64.encodeToString(getRecencyDataByteArray(), Base64.DEFAULT);
    }

    static {
        // Runs once during class initialisation, before any static method here can run; if the
        // library cannot be loaded, UnsatisfiedLinkError is thrown.
        System.loadLibrary("univ");
    }

    public static native int esvFormatCode(int n);

    public static native String[] esvFormatEntries();

    public static native int esvFormatIndex(int code);

    public static native String DanishHoursOffer();

    public static native String[] hoursLanguageEntries();

    public static native int hoursLanguageCode(int n);

    public static native int hoursLanguageIndex(int code);

    public static native String[] massReadingsLanguageEntries();

    public static native String[] secondLanguageEntries();

    public static native int massReadingsLanguageCode(int n);

    public static native int massReadingsLanguageIndex(int code);

    public static native int secondLanguageCode(int n);

    public static native boolean shouldOfferDanish();

    public static native int secondLanguageIndex(int code);

    public static native boolean setMonthlySubscriptionPrice(String str);

    public static native String[] menuEntries(int n);

    public static native String[] menuEntry2(int n);

    public static native int[] getMenuCount(int n);

    public static native int[] getMenuSelection(int n);

    public static native void setMenuSelection(int n, int m);

    public static native String[] mainHourEntries();

    public static native int which(int n);

    /**
     * Integer setter behind the boolean setters and setNeedsRebuilding; those wrappers discard its
     * boolean result.
     */
    static public native boolean set(int n, long m);

    /**
     * Target of the File overload above, which passes only non-null paths.
     */
    static public native void setIllustrationDownloadDirectory(String dir);
    static public native void setPodcastDownloadedFilename(String filename);

    public static native void advanceMenu(int menu);

    static public native void setUserInterfaceLanguage(String langCode);

    public static class LocalCalendarList {
        /**
         * Parallel to names: the code at an index goes with the display name at the same index.
         */
        String[] codes;
        String[] names;

        static LocalCalendarList makeFromReturnedString(final String returned) {
            final List<String> codes = new ArrayList<>();
            final List<String> names = new ArrayList<>();
            // Each line must contain a tab to be used, with the code before it and the name after
            // it; lines without a tab are skipped and any further fields are ignored.
            for (String s : returned.split("\n")) {
                String[] p = s.split("\t");
                if (p.length >= 2) { // i.e. the country code and the name, if any
                    codes.add(p[0]);

                    // Dot tree indicator: one dash per level below the top
                    int nDots = (p[0].split("\\.")).length;
                    // Dashes equal the number of dot-separated parts minus one: "A.B.C" gives 2,
                    // so the name becomes "— — Name", and "A" gives none. Because split drops
                    // trailing empties, "." yields no parts, and the guard keeps the count at 0.
                    if (nDots >= 1) --nDots;
                    final StringBuilder dashes = new StringBuilder();
                    for (int j = 0; j < nDots; ++j) {
                        dashes.append("— ");
                    }
                    names.add(dashes.append(p[1]).toString());
                }
            }

            final LocalCalendarList ans = new LocalCalendarList();
            // With no entries the result holds a single "a", so the lists are never empty.
            ans.codes = codes.isEmpty() ? new String[]{"a"} : codes.toArray(new String[0]);
            ans.names = names.isEmpty() ? new String[]{"a"} : names.toArray(new String[0]);
            return ans;
        }
    }

    public static class LocalCalendars {
        /**
         * Writes one line per entry, with no trailing newline, using Entry.toString plus the
         * parent's code when there is one, e.g. USA(0) "United States" -> *.
         */
        public static String toString(@NonNull final Entry[] entries) {
            final StringBuilder sb = new StringBuilder();
            final int n = entries.length;
            for (int i = 0; i < n; ) {
                sb.append(entries[i]);
                final int p = entries[i].parentIndex;
                // The root and any unfilled entry keep parentIndex -1 and get no arrow; the upper
                // bound keeps a bad index from being read.
                if (p >= 0 && p < n) {
                    sb.append(" -> ").append(entries[p].safeCode());
                }

                ++i;
                if (i < n) sb.append("\n");
            }
            return sb.toString();
        }

        static void FillInParents(@NonNull final Entry[] entries) {
            final int n = entries.length;
            // With no entries, or only the root, there are no parents to fill in.
            if (n <= 1) return;
            // The root is entry 0; its code is null, so it has nDots -1 and every real code is
            // deeper than it.
            fillInParent(entries, 0, 1); // Root's children
        }

        // Assigns parentIndex to the entries from index1 onwards while they have more dots
        // than the parent, recursing into each entry's own children.
        // Returns the index of the first entry that is not a descendant, or the array length.
        static int fillInParent(@NonNull final Entry[] entries, int parentIndex, int index1) {
            // Trace for World(-1), A(0), A.B(1), A.B.C(2), D(0): A gets parent 0, A.B gets 1,
            // A.B.C gets 2, and the nested calls each return 4 when they reach D. Back at the
            // root, D gets parent 0, and the loop then stops at the end of the array and returns
            // 5.
            final int parent_nDots = entries[parentIndex].nDots;
            final int n = entries.length;
            while (index1 < n) {
                // Not deeper than the parent, so no longer one of its descendants
                if (entries[index1].nDots <= parent_nDots)
                    return index1;
                // Fill in the parent for node index1
                entries[index1].parentIndex = parentIndex;

                int sibling = index1 + 1;

                // The last entry has no children to scan, so the loop ends here and the method
                // returns the array length.
                if (sibling >= n) break;

                // Handle index1's own children; continue with whatever follows them.
                index1 = fillInParent(entries, index1, sibling);
            }

            return n;
        }

        @NonNull
        static Entry[] build() {
            final List<Entry> entries = new ArrayList<>();
            // The root is kept at index 0 so that findCode(null) returns 0 and the first level of
            // calendars gets parent 0.
            entries.add(new Entry(null, "World"));

            for (String s : calendars().split("\n")) {
                String[] p = s.split("\t");
                if (p.length >= 2) { // i.e. the country code and the name, if any
                    // Same line rule as LocalCalendarList: lines without a tab are skipped.
                    entries.add(new Entry(p[0], p[1]));
                }
            }
            final Entry[] ans = entries.toArray(new Entry[0]);
            // Must run after every entry is in place, because parent assignment depends on array
            // order.
            FillInParents(ans);

            return ans;
        }

        static boolean hasChild(@NonNull final Entry[] entries, int i) {
            // Children come right after their parent in array order, so a node has a child exactly
            // when the next entry points back to it.
            return (i + 1) < entries.length
                    && entries[i + 1].parentIndex == i;
        }

        static int findCode(@NonNull final Entry[] entries, @Nullable final String code) {
            // A null code selects the root. The search starts at 1, so the root's null code is
            // never compared; the first case-insensitive match wins, and -1 means no match.
            if (code == null) return 0;
            for (int i = 1, n = entries.length; i < n; ++i)
                if (code.equalsIgnoreCase(entries[i].code))
                    return i;
            return -1;
        }

        static public class Entry {
            /**
             * Dot count of the code, or -1 for the null root code.
             */
            int nDots;
            String code;
            String name;
            /**
             * Index of the parent entry in the same array, filled in by FillInParents.
             */
            int parentIndex;

            String safeCode() {
                // Only the root has a null code, and it is shown as "*".
                if (code == null) return "*";
                return code;
            }

            Entry(final String code, final String name) {
                // Dot tree indicator
                this.nDots = CountDots(code);
                this.code = code;
                this.name = name;
                // Stays -1 until FillInParents runs, which LocalCalendars.toString and hasChild
                // rely on.
                this.parentIndex = -1; // Initially unknown
            }

            @Override
            public String toString() {
                // E.g. USA(0) "United States"; the root prints as *(-1) "World".
                return safeCode() + "(" + this.nDots + ") \"" + this.name + "\"";
            }

            static int CountDots(@Nullable final String code) {
                // Returning -1 for null keeps the root shallower than any real code, including one
                // with no dots.
                if (code == null) return -1;
                int k = 0;
                for (int i = 0, n = code.length(); i < n; ++i)
                    if (code.charAt(i) == '.')
                        ++k;
                return k;
            }
        }
    }

    /**
     * The private byte-array natives are reached only through the Base64 wrappers above.
     */
    static private native void setUserSelectionsByteArray(byte[] bytes);

    static private native byte[] getUserSelectionsByteArray();

    static private native void setCalendarSettingsByteArray(byte[] bytes);

    static private native byte[] getCalendarSettingsByteArray();

    /**
     * Reached only through setSelectableContent, which also updates SoupManager.
     */
    static private native void setSelectableContentArray(int[] ints);

    static private native int[] getSelectableContentArray();

    public static native int buildOtherHourMasks();

    static public native String[] otherHourEntries();

    static public native void clickedOnMainHourEntry(final int e);

    static public native void clickedOnOtherHoursEntry(final int e);

    public static native void podcastIndexHasBeenUpdated();

    static @Nullable public native String currentPodcastURL();

    static public native String currentPodcastTitleMessage();

    static public native void dimCurrentPodcastEpisode();

    static public native void hideCurrentPodcastEpisode();

    static native public void initIllustrationIndex(@NonNull final String root, @NonNull final String[] fullFilenames);

    static public native void resetIllustrationIndex();

    static public native String[] illustrationKeys();

    static public native void tipHasBeenShown(final int n);

    static public native String hourName(final int h);

    static public native int getDate();

    static public native int getHour();

    static public native int getMainHourIndex();

    static public native int[] typeNumbersOfAllItems(final int h);

    static public native void init(final int kind, final long first, final long second);

    static public native byte[] d(final String str);

    /**
     * Reached through setLicenceLoggerContents (key 0) and setAppStoreRegion (key 1).
     */
    static private native void setString(final int k, final String s);

    static public native void setHour(final int h);

    static public native int version();

    static public native int bitness();

    static public native int[] currentCCs();

    static public native void setDate(final int y, final int d);

    static public native void setLogging(final boolean onoff);
    static public native void confirmEditedDaytimeSettings();

    static public native int getConflictingDaytimeHour();

    static public native void relayout();

    static public native String text();

    static public native String copyright();

    static public native String[] commonNames();

    static public native int[] commonIDs();

    static public native String calendars();

    static public native String calendarOrders();

    static public native String calendarName(final String code, final int kind);

    static public native String calendarLine(final int n);

    static public native String defaultCalendarCodeForCountry(final String country);

    /**
     * Reached only through setCalendar, which stores the codes and updates SoupManager.
     */
    static private native void setLocalCalendar(final String code);

    static public native int date();

    static public native String reportLanguages();

    static public native int getFreeSampleDate();

    static public native void setLogToString(int flags);

    static public native String getString(final int k);

    static public native int get(final int k);

    static public native String getMessage(final int n, final boolean b);

    static public native String messageForMoment(final int date, int slot);

    static public native String askAboutDateChange(final int now, final int shown, final int hour);

    static public native int getCommon();

    static public native int getLogToString();

    static public native String logString();

    static public native String menuTitle(final int which, final int row);

    static public native int[] menuItems(final int n);

    static public native boolean shouldShowMenu(final int n);

    static public native boolean isCurrentPodcastEpisodeHidden();

    @NonNull public native static String pageNameForAbout();

    @NonNull public native static String getTagRegistrationCodeURL();

    static private native byte[] getRecencyDataByteArray();

    static private native void setRecencyDataByteArray(byte[] bytes);

    static public native String RecencyReport();

    static public native void NoteUsedToday();

    static public native boolean ShouldAskForReview();

    static public native void haveAskedForReview();

    static public native String getConflictingDaytimeHourMessage();

    static public native String ModernCC(final String code);

    static public native boolean CalendarIsUSA(final String code);

    static public native boolean CalendarIsCountryAllowingNAB(final String code);

    static public native boolean CalendarIsCountryDefaultingToNAB(final String code);

    static public native void startEditingDaytimeSettings();

    static public native String CopyrightYear();

    static public native String ProductTitle(final String productCode);

    static public native boolean rebuildOnPurchase();

    public native static void addTip(final int tip_constant, String tip_heading, String tip_description);

    static public native int whichTip(final int n);

    static public native String getTipHeading(final int tip);

    static public native String getTipBody(final int tip);

    static public native boolean isTipTappable(final int tip);

    /**
     * Reached only through getIdentity, which substitutes "*" for a missing device id.
     */
    static private native String identity(final String androidId);

    static public native int parse(final String code, final String sig, final String identity);

    static public native String signature(final String str);

    static native int emailHash(final String email);

    static public native void setJ(final String str);

    static public native void drawItemInWidth(final int hour, final int item,
            final ZensanexDrawingContext udc, final int width, final int height, final boolean flag);

    /**
     * Private so that callers go through measureInWidthAndHeight, which sets the page height
     * first.
     */
    static private native float[] measureInWidth(final ZensanexDrawingContext udc, final int width, final int height);

    static public native float[] getHeightsInParent(final int n);

    static public native float[] topAndBottomOfHighlight(final ZensanexDrawingContext udc, final int start, final int end);

    /**
     * The Text8.Range overload of plainText packs both ends and calls this.
     */
    static public native String plainTextInRange(final long start, final long end);

    /**
     * Returns a packed position that Text8.Pos.from64bit unpacks.
     */
    static public native long position64ClosestToPoint(final ZensanexDrawingContext udc, final float x, final float y);

    static public native long[] expandedRangeFromPosition(final ZensanexDrawingContext udc, final long pos, final boolean expandOutward);

    static public native long[] expandedRangeFromRange(final ZensanexDrawingContext udc, final long start, final long end);

    /**
     * Returns four ints per rectangle, which the Java overload turns into Rects.
     */
    static public native int[] selectionRectangles(final ZensanexDrawingContext udc, final long start, final long end);

    /**
     * Keys and codes shared with the native library. Different groups reuse the same numbers
     * (OFFER_PODCASTS and CONTENT_OR_HYBRID are both 34), so a value only has meaning with the
     * call it is passed to.
     */
    public static final int GRAIL = 1;
    public static final int NAB = 2;
    public static final int MASS_PRAYERS = 3;
    public static final int PSALM94 = 0;
    public static final int EXTRA_MASS_READINGS_LANGUAGE = 5;
    public static final int SECOND_LANGUAGE = 6;
    public static final int PRIVATE_PRAYERS = 4;
    public static final int HOUR_NOTHING = -1;
    public static final int HOUR_TODAY = 0;
    public static final int DAYTIME_PSALM_MODE = 8;
    public static final int HOURS_MAIN_LANGUAGE = 31;
    public static final int SHOULD_OFFER_CREED_IN_SLOW_MOTION = 32;
    public static final int AudioAdvertisementTip = 5;
    public static final int ChantMarksTip = 3;
    public static final int LongPassagesTip = 4;
    public static final int PsalmPrayerTip = 0;
    public static final int GoToHourTip = 1;
    public static final int GoToDateTip = 2;
    public static final int RSVBoughtTip = 7;
    public static final int RSVBuyableTip = 8;
    public static final int DANMBuyableTip = 23;
    public static final int LATIN = 11;
    public static final int CHANT_MARKS = 18;
    public static final int LONGER_PASSAGES = 20;
    public static final int ILLUSTRATIONS = 21;
    public static final int MASS_READING_COMMENTARY = 22;
    public static final int Hours_Danish = 9;
    public static final int RSV_PURCHASE_STATUS = 23;
    public static final int DANM_PURCHASE_STATUS = 33;
    public static final int USE_RSV = 24;
    public static final int MUSIC_SUBS = 26;
    public static final int SILENT_HYMNS_IN_HOURS = 30;
    public static final int MASS_READINGS_PLAY_GOSPEL_ONLY = 28;
    public static final int AmazonShuttingDownAndroidTip_OBSOLETE = 29;
    public static final int RosaryOptionsTip = 22;
    public static final int TAG_REGISTRATION_CODE = 25;
    public static final int ZENSANEX_AVAILABLE = 15;
    public static final int UpdateAvailableTip = 28;
    public static final int FreeSampleTip = 14;
    public static final int StartSubscriptionTip = 15;
    public static final int CancelSubscriptionTip = 13;
    public static final int EnterRegistrationCodeTip = 16;
    public static final int BuyZensanexTip = 17;
    public static final int NewEveryDayTip = 18;
    public static final int GoToZensanexTip = 12;
    public static final int FreeAudioTrialTip = 24;
    public static final int PodcastLinkTip = 25;
    public static final int ESVFormatTip = 26;
    public static final int ESVPreviewTip = 27;
    public static final int ViewCreedInSlowMotionPlug = 21;
    public static final int APPSTORE_FOR_CALENDAR = 12;
    public static final int PSALM_PRAYERS = 17;
    public static final int HOUR_NONE = 9;
    public static final int INVITATORY_HOUR = 7;
    public static final int HOUR_TERCE = 7;
    public static final int HOUR_SEXT = 8;
    public static final int HOUR_VESPERS = 3;
    public static final int HOUR_COMPLINE = 5;
    public static final int CONTENT_BOOK_TOP_BAR = -9;
    public static final int CONTENT_BOOK_BOTTOM_BAR = -10;
    public static final int CONTENT_COMMONS_CHOICE = -12;
    public static final int CONTENT_DAYTIME = -3;
    public static final int CONTENT_INVITATORY = -4;
    public static final int CONTENT_READINGCYCLE = 8;
    public static final int CONTENT_LAUDS_BOOST = 13;
    public static final int CONTENT_MASS = 62;
    public static final int CONTENT_COMMON_RANK = -8;
    public static final int CONTENT_OR_HYBRID = 34;
    public static final int AMERICAN_CANTICLES = 27;
    public static final int PlayAlleluiaPlug = 20;
    public static final int ESV_FORMAT = 35;
    public static final int ALLOW_EXTRA_ENGLISH = 37;
    public static final int UPDATE_AVAILABLE = 38;
    public static final int IS_USING_ESV = 36;
    public static final int OFFER_EASTER_ALLELUIAS = 29;
    public static final int OFFER_PODCASTS = 34;
    public static final int REPORT_TWO_YEAR_CYCLE_SUPPRESSION = 16;
    public static final int HOUR_INVITATORY = 1;
    public static final int HOUR_READINGS = 2;
    public static final int HOUR_LAUDS = 4;
    public static final int HOUR_MASS = 6;
    public static final int HOUR_MASSTODAY = 11;
    public static final int HOUR_ORDEROFMASS = 10;
    public static final int HOUR_ANGELUS = 12;
    public static final int HOUR_ANGELUS1 = 12;
    public static final int HOUR_ANGELUS2 = 13;
    public static final int HOUR_ANGELUS3 = 14;
    public static final int HOUR_LECTIO = 15;
    public static final int HOUR_ROSARY = 16;
    public static final int HOUR_SPIRIT = 17;

    /**
     * Checks the three Angelus hour codes 12 to 14: 13 gives true, while 15 (HOUR_LECTIO) gives
     * false.
     */
    public final static boolean hourIsAngelus(int hc) {
        return (hc == HOUR_ANGELUS1 || hc == HOUR_ANGELUS2 || hc == HOUR_ANGELUS3);
    }
}
