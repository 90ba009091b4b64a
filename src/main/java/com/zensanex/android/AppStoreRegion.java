package com.zensanex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

class AppStoreRegion {

    /**
     * The country code of the App Store the app was installed from, or a fallback from saved preferences or the
     * system locale.
     */
    String regionString;
    /**
     * Where regionString came from; reportableString shows it as a prefix.
     */
    Source source;

    /** shared preferences and context determined at creation time */
    private final SharedPreferences sharedPreferences;
    private final android.content.Context context;

    /** The global region object. */
    public static AppStoreRegion region;

    private static final String AppStoreRegionKey = "App Store Region";

    enum Source {
        /** Previously saved value */
        Defaults,
        /** From the system localisation */
        Locale,
        /** From the actual App Store */
        AppStore
    }

    /**
     * Priority: saved preference, else the locale country; a store-supplied region then overrides
     * either.
     */
    private AppStoreRegion(android.content.Context c) {
        context = c;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        String saved = sharedPreferences.getString(AppStoreRegionKey, null);
        if (saved != null) {
            regionString = saved;
            source = Source.Defaults;
        }
        else {
            Locale locale = Locale.getDefault();
            String localeString = locale.getCountry();
            if (localeString == null) {
                localeString = "";
            }
            regionString = localeString;
            source = Source.Locale;
        }
        // A null store region is ignored, so the fallback stays.
        setAppStoreRegion(Commerce.commerce.appStoreRegion());
        Univ.setAppStoreRegion(regionString);
    }

    /**
     * Formats for about box etc with preceding "~" or "=" to indicate source if not AppStore.
     * @return Region code preceded by "~" or "="
     */
    public String reportableString() {
        String prefix = "";
        switch (source) {
            case AppStore:
                break;
            case Locale:
                prefix = "~";
                break;
            case Defaults:
                prefix = "=";
                break;
        }
        // "GB" from the store stays "GB"; from the locale it becomes "~GB"; from preferences,
        // "=GB".
        return prefix + regionString;
    }

    /**
     *  Updates the region from the app store region known to Commerce.
     */
    public static void appStoreRegionReceived() {
        // Does nothing before setup has run.
        if (region != null) {
            region.setAppStoreRegion(Commerce.commerce.appStoreRegion());
        }
    }

    private void setAppStoreRegion(String regionString) {
        if (regionString == null)
            return;
        this.regionString = regionString;
        this.source = Source.AppStore;
        Univ.setAppStoreRegion(this.regionString);
        this.saveInPreferences();
    }

    private void saveInPreferences() {
        if (regionString == null) {
            return;
        }
        String fromPrefs = sharedPreferences.getString(AppStoreRegionKey, null);
        // Skips the write when the stored value already matches.
        if (fromPrefs != null && fromPrefs.equals(regionString))
            return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(AppStoreRegionKey, regionString);
        editor.apply();
    }

    /**
     * Must run after Commerce.commerce is available, since the constructor reads its region.
     */
    public static void setup(android.content.Context c) {
        region = new AppStoreRegion(c);
    }
}
