package com.zensanex.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final long TIMESTAMP = 1762972669331L;
    public static final String APPLICATION_ID = "com.zensanex.android.calendar";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "CalendarBare";
    public static final String FLAVOR_which = "Calendar";
    public static final String FLAVOR_where = "bare";
    public static final int VERSION_CODE = 260;
    public static final String VERSION_NAME = "2.208";
}
