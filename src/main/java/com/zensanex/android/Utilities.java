/*
 * Static helpers used across the app: screen metrics that pick dp sizes by device class and turn
 * them into pixels, padding and unit conversions, dates packed as yyyymmdd integers, whole-file
 * line reading and writing, text descriptions of intents and views, exact alarm scheduling, a
 * normalized point type and a timestamped in-memory log. Metrics.setMetricsFromActivity must run
 * before metric() for the device class to match the screen; until then every class-dependent size
 * uses the tablet value. The Metrics fields, the delegate hook and licenceLogger are static state
 * shared by every caller.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class Utilities {

    /**
     * Holds static screen data filled once from an activity; the public constants are the
     * selectors passed to metric().
     */
    public static final class Metrics {     // Speeds up query of screen metrics during layout activity.
        public static final int LEFT_MARGIN = 0;        // Left margin
        public static final int RIGHT_MARGIN = 1;       // Right margin
        public static final int TOOLBAR_HEIGHT = 2;     // Menu bar height
        public static final int BUTTON_WIDTH = 3;
        public static final int BUTTON_HEIGHT = 4;
        public static final int BETWEEN_BUTTONS = 5;    // Distance between buttons in a line
        public static final int BUTTON_FONT_SIZE = 6;
        public static final int NAVIGATION_BAR_HEIGHT = 7;
        public static final int NAVIGATION_BAR_HEIGHT_EXACT = 8;

        /**
         * Stays 0 until setMetricsFromActivity runs, so report() prints 0.00 before then.
         */
        private static float pixelsPerDeviceIndependentPixel;
        private static int widthInPixels = 0;
        private static int heightInPixels = 0;

        private static final int METRIC_TABLET = 0;
        private static final int METRIC_PORTRAIT = 1;
        private static final int METRIC_LANDSCAPE = 2;

        /**
         * Selects which of the three sizes metricByContext returns.
         */
        private static int METRIC = METRIC_TABLET;              // Values defaulting to largest screen

        /**
         * A null activity leaves every earlier value in place.
         */
        public static void setMetricsFromActivity(Activity whichActivity) {
            if (whichActivity != null) {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = whichActivity.getWindowManager();
                wm.getDefaultDisplay().getMetrics(dm);
                pixelsPerDeviceIndependentPixel = dm.density;

                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getRealSize(size);
                widthInPixels = size.x;
                heightInPixels = size.y;

                // Threshold in dp for the tablet class; the smaller side is compared, so rotation
                // does not change the result. With density 2.0 the threshold is 1200 px, and a
                // 1080 x 2340 screen falls below it and, being taller than wide, becomes portrait.
                float specified = 600.0f;
                if (Math.min(heightInPixels, widthInPixels) >= specified * dm.density) {
                    METRIC = METRIC_TABLET;         // 600 dp
                }
                else {
                    METRIC = heightInPixels > widthInPixels ? METRIC_PORTRAIT : METRIC_LANDSCAPE;
                }
            }
        }

        public static String report() {
            // Gives text such as "1080w x 2340h / 2.63", the density rounded to two decimals.
            return widthInPixels + "w x " + heightInPixels + "h / " + String.format("%.2f", pixelsPerDeviceIndependentPixel);
        }
    }

    static final boolean logDPI = false;

    /**
     * Static hook that is null until assigned elsewhere; callers must check it before use.
     */
    public static ActivityDelegate delegate;

    public interface ActivityDelegate {
        boolean onActivityResult( int requestCode, int resultCode, Intent data);
        Subscriptions subscriptions(SubscriptionListener listener);
        boolean hasSubscriptions();
        void onCreated(final MainActivity a);
        void onResumed(final MainActivity a);
        void onDestroyed(final MainActivity a);
    }

    /**
     * Looks up a size in dp, choosing the tablet, portrait or landscape figure through
     * metricByContext, then converts it to pixels. For example, TOOLBAR_HEIGHT in landscape is 48
     * dp, and at density 2.0 that is 96 px. The button height and font size are the same on every
     * device class.
     */
    public static final int metric(Context context, int which)
    {
        int result = 0;
        switch (which) {
            case Metrics.BUTTON_WIDTH: result = metricByContext(context, 44, 40, 44); break;
            case Metrics.BUTTON_HEIGHT: result = 44; break;
            case Metrics.BETWEEN_BUTTONS: result = metricByContext(context, 4,4,4); break;
            case Metrics.BUTTON_FONT_SIZE: result = 18; break;

            case Metrics.TOOLBAR_HEIGHT: result = metricByContext(context,64,56,48); break;
            case Metrics.LEFT_MARGIN: result = metricByContext(context,16,8,16); break;
            case Metrics.RIGHT_MARGIN: result = metricByContext(context,16,8,16); break;
            // This case returns pixels directly and skips the dp conversion at the end.
            case Metrics.NAVIGATION_BAR_HEIGHT:             // computed from screen metrics
                return heightOfNavigationBar(context);      // returned pixels value from pixel metrics
            case Metrics.NAVIGATION_BAR_HEIGHT_EXACT:       // only available through the View overload
            // These selectors leave result at 0, so the method returns 0 px.
            default: break;
        }
        return devicePixels(context, result);
    }

    public static final int metric(View view, int which)
    {
        // On API 23 and later the exact value is the bottom stable inset of the root window. On
        // older releases the selector is mapped to the estimated NAVIGATION_BAR_HEIGHT.
        if (which == Metrics.NAVIGATION_BAR_HEIGHT_EXACT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return view.getRootWindowInsets().getStableInsetBottom();
        }
        return metric(view.getContext(), which == Metrics.NAVIGATION_BAR_HEIGHT_EXACT ? Metrics.NAVIGATION_BAR_HEIGHT: which);
    }

    /**
     * Returns one of three dp figures based on the static Metrics.METRIC set by
     * setMetricsFromActivity. The final return covers any other value.
     */
    private static int metricByContext(Context context, int tablet, int portrait, int landscape)
    {
        switch (Metrics.METRIC)
        {
            case Metrics.METRIC_TABLET: return tablet;
            case Metrics.METRIC_PORTRAIT: return portrait;
            case Metrics.METRIC_LANDSCAPE: return landscape;
        }
        return tablet;
    }

    /**
     * Walks down the chain of wrapped contexts until it finds an Activity. It returns null when
     * the chain ends first, for example with an application context.
     */
    static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Estimates the bar as the full display height minus the height available to the app. For
     * example, a real height of 2340 and a usable height of 2214 give 126 px.
     */
    private static int heightOfNavigationBar(Context context) {
        getAppUsableScreenSize(context);
        getRealScreenSize(context);
        return getRealScreenSize(context).y - getAppUsableScreenSize(context).y;
    }

    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // Reports the area the app can use, whereas getRealScreenSize reports the whole physical
        // display.
        display.getSize(size);  // Remarks: "The returned size excludes navigation
                                // bar ... overlay windows in multi-window mode"
        return size;
    }

    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    // ------------------------------------------------------------------------------

    public static void setPaddingScaled(View v, int left, int top, int right, int bottom) {
        Context c = v.getContext();
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        final float scale = dm.scaledDensity;
        v.setPadding((int)(left * scale), (int)(top * scale), (int)(right * scale), (int)(bottom * scale));
    }

    public static void setPaddingScaled(View v, int horizontal, int vertical) {
        setPaddingScaled(v, horizontal, vertical, horizontal, vertical);
    }

    public static void setPaddingScaled(View v, int all) {
        setPaddingScaled(v, all, all, all, all);
    }

    // ------------------------------------------------------------------------------

    public static int scaledPixels(Context c, int value) {

        // Truncates toward zero; it uses scaledDensity, so the result grows with the user's font
        // size setting.
        return (int) (value * c.getResources().getDisplayMetrics().scaledDensity);
    }

    public static int scaledPixels(View v, int value) { return scaledPixels(v.getContext(), value); }

    public static int devicePixels(Context c, float value) {

        // Uses plain density and ignores font scale; 16 dp at density 2.75 gives 44 px after
        // truncation.
        return (int) (value * c.getResources().getDisplayMetrics().density);
    }

    public static int devicePixels(View v, float value) { return devicePixels(v.getContext(), value); }

    // ------------------------------------------------------------------------------

    public static final String dpiDetails(Context c) {

        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // Builds a throwaway TextView only to read back how the platform converts a 72 pt size. At
        // 72 points per inch, that value is the pixels per inch the system applies to text.
        TextView t = new TextView(c);

        t.setTextSize(TypedValue.COMPLEX_UNIT_PT, 72f);
        final float pt72 = t.getTextSize();

        return  "densityDpi = " + dm.densityDpi + "\nxdpi = " + dm.xdpi + "\nTextView = " + pt72;
    }

    // ---------------------------------------------------------------------------------
    // Using this is a way to determine how many pixels to a point
    //
    public static float pixelsFromPoints(DisplayMetrics dm, float points) {

        // Point units are converted as points × xdpi / 72, so 10 pt at 144 xdpi gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, points, dm);
    }

    public static float pixelsFromPoints(Context c, float points) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return Utilities.pixelsFromPoints(dm, points);
    }
    // ---------------------------------------------------------------------------------

    public static void registerPreferencesListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Both methods use the app's default preferences file. Unregistering needs the same
        // listener instance, and the caller must keep a strong reference to it while it is
        // registered.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterPreferencesListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    // ---------------------------------------------------------------------------------

    public static int maxWidth(Adapter adapter) {
        // Find desired width of each LL item.
        float desiredWidth = 0f;
        View view = null;
        Paint paint = new Paint();
        // Passes the previous view back in as the convertView so the adapter can reuse it. The
        // parent is null because the views are only measured and never attached.
        int i, count = adapter.getCount();
        for (i = 0; i < count; i++) {
            view = adapter.getView(i, view, null);
            // Items that are not TextViews do not count toward the width.
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                String text = textView.getText().toString();
                // Takes the widest text width plus left and right padding across all items.
                desiredWidth = Math.max(desiredWidth, textView.getPaint().measureText(text)
                        + textView.getPaddingLeft()
                        + textView.getPaddingRight());
            }
        }
        // An empty adapter, or one with no TextView items, returns WRAP_CONTENT (-2) rather than
        // 0. Math.ceil leaves that value unchanged.
        if (desiredWidth <= 0f) {
            desiredWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return (int) Math.ceil(desiredWidth);
    }

    // ---------------------------------------------------------------------------------

    public static String ViewPosition(View view) {
        int[] location = new int[2];
        // Reads absolute screen coordinates, not coordinates relative to the parent.
        view.getLocationOnScreen(location);
        return "(x=" + location[0] + ", y=" + location[1] + ")";
    }

    // ---------------------------------------------------------------------------------

    public static boolean deviceDisplaysGreek() {
        // Returns true only when the manufacturer string equals "Amazon", ignoring case.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    // ---------------------------------------------------------------------------------

    public static int today() {
        Calendar cal = Calendar.getInstance();
        // Packs the local date as year × 10000 + month × 100 + day. Calendar months start at 0,
        // hence the + 1.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Converts using the default time zone, so the same instant can give different days on devices
     * in different zones.
     */
    public static int yyyymmdd(Date when) {
        Calendar cal = Calendar.getInstance(); // default time zone
        cal.setTime(when);
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    public static int yesterday() {
        // Goes back exactly 86,400,000 ms and then takes that instant's calendar day.
        final long DAY_IN_MILLISECONDS = 24L * 60L * 60L * 1000L;
        return yyyymmdd(new Date(System.currentTimeMillis() - DAY_IN_MILLISECONDS));
    }

    public static int adjustedToday() {
        final long TWO_HOURS_IN_MILLISECONDS = 2L * 60L * 60L * 1000L;
        // Shifting back two hours makes any time before 02:00 local count as the previous day; for
        // example, 01:30 resolves to the date before.
        return yyyymmdd(new Date(System.currentTimeMillis() - TWO_HOURS_IN_MILLISECONDS)); // two hours back
    }

    // ---------------------------------------------------------------------------------

    public static String ProgramVersion(Context context) {
        // This placeholder is returned when the package lookup fails.
        String version = "x.xx";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.w("Zensanex", "Unable to get version code. Will not show version." + e);
        }
        return version;
    }

    public static String ProgramBuildDate(Activity activity) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        // Formats a fixed millisecond timestamp with the device's default locale and time zone.
        return sdf.format(new Date(1762972669331L));
    }

    // ---------------------------------------------------------------------------------

    public static String ddMMMyyyy(int date) {
        String ddMMMyyyy = date == 0? "" : "";
        if (date != 0) {
            int year = date / 10000;
            int month = (date / 100) % 100;
            int day = date % 100;
            String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            ddMMMyyyy = day + "-" + months[month-1] + "-" + year;
        }
        return ddMMMyyyy;
    }

    // ---------------------------------------------------------------------------------

    public static boolean CalendarIsUSA(String igcPath) {
        // Forwards to Univ; this class adds no logic of its own.
        return Univ.CalendarIsUSA(igcPath);
    }

    // ---------------------------------------------------------------------------------

    public static final String http__() {
        // Forwards to UnivApplication unchanged.
        return UnivApplication.http__();
    }

    public static final boolean is24Hour() {
        // Reads the short time pattern of the default locale.
        SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        // Returns true unless the short time pattern contains the "a" (AM/PM) marker.
        return sdf instanceof SimpleDateFormat? !sdf.toPattern().contains("a"): true;
    }

    // ---------------------------------------------------------------------------------

    public static String Stringify(Intent intent) {
        // Builds text of the form "Class:action(key=value,...)". A missing component prints "*"
        // and a null action prints "null", so an empty intent gives "*:null". The extras section
        // appears only when extras exist, in the bundle's key order.
        StringBuilder b = new StringBuilder();
        ComponentName c = intent.getComponent();
        if (c == null) {
            b.append("*");
        }
        else {
            b.append(c.getClassName());
        }
        b.append(":");
        b.append(intent.getAction());
        Bundle extra = intent.getExtras();
        if (extra != null) {
            b.append("(");
            String prefix = "";
            for (String key : extra.keySet()) {
                b.append(prefix + key + "=" + extra.get(key));
                prefix = ",";
            }
            b.append(")");
        }
        return b.toString();
    }

    // ---------------------------------------------------------------------------------

    public static View wrapWebView(WebView view, Context forContext)
    {
        View result = view;
        // Below API 22 the WebView is placed in a vertical LinearLayout with weight 1 and full
        // width. From API 22 on, the view is returned as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            LinearLayout l = new LinearLayout(forContext);
            l.setOrientation(LinearLayout.VERTICAL);
            l.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            result = l;
        }
        return result;
    }

    public static String getUserInterfaceLanguage() {
        // Reads the system configuration rather than the app's, taking the first locale of the
        // list on API 24 and later. It returns a language code such as "en".
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : Resources.getSystem().getConfiguration().locale).getLanguage();
    }

    public interface AppStoreDetection {
        public int whichAppStoreForCalendar();
    }

    /**
     * Lets a caller add a child while a layout pass is running and still reach the underlying
     * ViewGroup.
     */
    interface AddDuringLayout {
        void addViewDuringLayout(View view);
        ViewGroup asViewGroup();
    }

    // -------------------------------------------------------------------------------------------

    public static String cat(String prefix, String input, String suffix) {
        // Adds the prefix and suffix only around non-empty input, so cat("(", "x", ")") gives
        // "(x)" and cat("(", null, ")") gives "".
        return input == null || input.length() == 0? "": prefix + input + suffix;
    }

    /**
     * Returns each line without its terminator, using the default charset. Any failure is caught,
     * and the lines read before it are still returned, which is an empty array for a missing file.
     */
    public static String[] ReadWholeFile(File file) {
        ArrayList<String> result = new ArrayList<>();
        try {
            String line;
            BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                while ((line = br.readLine()) != null) {
                    result.add(line);
                }
            }
            finally {
                // Closing in finally releases the file even when a read throws partway through.
                br.close();
            }
        }
        catch (Exception ex) {
        }
        return result.toArray(new String[0]);

    }

    /**
     * Replaces the whole file and ends every line, including the last, with "\n". Errors,
     * including a null array, are caught and ignored, so the caller gets no sign of failure.
     */
    public static void WriteWholeFile(File file, String[] fileContent) {
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            try {
                for (String line : fileContent) {
                    bw.write(line);
                    bw.write("\n");
                }
            }
            finally {
                bw.close();
            }
        }
        catch (Exception ex) {
        }
    }

    public static class MenuEntry {
        int itemCode;
        String longName;

        MenuEntry(int code, String name) {
            itemCode = code;
            longName = name;
        }

        /**
         * Does a linear scan and returns the first name whose code matches, or null if none does.
         */
        public static String longName(MenuEntry[] list, int itemCode) {
            for (final MenuEntry menuEntry : list) {
                if (menuEntry.itemCode == itemCode) return menuEntry.longName;
            }
            return null;
        }
    }

    /**
     * Lookups go by item code, not by array position. The codes have gaps (1, 13 and 14 are
     * absent), so longName returns null for those codes.
     */
    static final MenuEntry[] hourMenu = {
            new MenuEntry(0, "About Today"),
            new MenuEntry(17, "Spiritual Reading"),
            new MenuEntry(6, "Readings at Mass"),
            new MenuEntry(10, "Order of Mass"),
            new MenuEntry(11, "Mass Today"),
            new MenuEntry(2, "Office of Readings"),
            new MenuEntry(4, "Morning Prayer"),
            new MenuEntry(7, "Mid-Morning Prayer"),
            new MenuEntry(8, "Midday Prayer"),
            new MenuEntry(9, "Afternoon Prayer"),
            new MenuEntry(3, "Evening Prayer"),
            new MenuEntry(5, "Night Prayer"),
            new MenuEntry(15, "Lectio Divina"),
            new MenuEntry(12, "The Angelus"),
            new MenuEntry(16, "The Rosary")
    };

    /**
     * Uses wall-clock time and wakes the device. On API 31 and later nothing is scheduled when
     * exact alarms are not permitted, and no error is reported. On API 23 to 30 the alarm can also
     * fire while the device is idle.
     */
    public static void SetAlarmAsExactAsPossible(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!alarmManager.canScheduleExactAlarms()) return;
            }
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
        else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }

    }

    interface UnivScrollChangeListener {
        void onScrollChange(int scrollY);
    }

    /**
     * Stores a position in the range -1 to 1 on each axis, with 0 at the center of the area.
     */
    static final class ScaledPoint {
        double X = 0.0;
        double Y = 0.0;

        ScaledPoint() {}

        ScaledPoint(double x, double y) {
            X = x;
            Y = y;
        }

        /**
         * Maps pixel positions into the -1 to 1 range; with width 200, x = 50 gives 50/200 × 2 − 1
         * = −0.5. A zero width or height yields infinity or NaN.
         */
        ScaledPoint(int width, int height, int x, int y) {
            X = ((double) x / width) * 2.0 - 1.0;
            Y = ((double) y / height) * 2.0 - 1.0;
        }

        /**
         * Limits each axis to the -1 to 1 range; a NaN value stays NaN.
         */
        void clamp() {
            X = Math.max(Math.min(1.0, X), -1.0);
            Y = Math.max(Math.min(1.0, Y), -1.0);
        }

        /**
         * Inverts the pixel constructor and rounds to the nearest pixel; X = −0.5 with width 200
         * gives (0.5 / 2) × 200 = 50.
         */
        Point point(int width, int height) {
            int x = (int) Math.round((X + 1) / 2 * width);
            int y = (int) Math.round((Y + 1) / 2 * height);
            return new Point(x, y);
        }
    }

    /**
     * Collects lines of the form "MM-dd HH:mm:ss.SSS thread tag message" in memory, with
     * timestamps in UTC.
     */
    static class LicenceLogger {
        StringBuilder o = new StringBuilder();
        /**
         * This format is static, so it is shared by all instances and reset by each constructor.
         */
        private static DateFormat timestampFormat;

        LicenceLogger() {
            timestampFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public String contents() { return o.toString(); }

        public void log(String tag, String message) {
            // Locking on the builder makes each line's appends finish together when several
            // threads write at once.
            synchronized (o) {
                o.append(timestampFormat.format(new Date())).append(' ')
                        .append(Thread.currentThread().getName()).append(' ')
                        .append(tag).append(' ')
                        .append(message).append('\n');
            }
        }
    }

    /**
     * A single app-wide log, created when the class loads.
     */
    public static final LicenceLogger licenceLogger = new LicenceLogger();

    public interface Subscriptions {
        void subscribe(Activity activity);
        void onResumed();
        String subscriptionHistory();
    }
}
