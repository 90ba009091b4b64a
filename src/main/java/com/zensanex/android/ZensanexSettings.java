/*
 * Holds the preference key strings and default values that other code uses with SharedPreferences,
 * plus a few static helpers that read and write those preferences. Two one-time prompts, the
 * toolbar explanation and the text style offer, are tracked both in a static in-memory flag and in
 * a stored boolean. After the first true result, later calls return false from either source. show
 * opens the settings fragment in the activity's frame and pushes it on the back stack. Every write
 * goes through SharedPreferences.Editor.apply, which updates the in-memory preferences at once and
 * writes to disk in the background.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.util.Log;

public final class ZensanexSettings
{
	/**
	 * Each key is the exact string stored in SharedPreferences, so renaming one leaves any value
	 * saved under the old string unreachable.
	 */
	public static final String KEY_LAST_UPDATE_CHECK = "Last checked for update";
	public static final String KEY_LAST_PODCAST_UPDATE_CHECK = "Last checked podcasts for update";
	public static final String KEY_CHANT_MARKS = "Chant marks";
	public static final String KEY_ASSUME_PURCHASED = "Assume all music purchased";
	public static final String KEY_USE_SD_CARD = "Music on SD card";
	public static final String KEY_AMERICAN_CANTICLES = "American Canticles";
	public static final String KEY_REGISTRATION_CODE = "Registration Code";
	public static final String KEY_REGISTRATION_SIGNATURE = "Signature";
	public static final String KEY_DEBUG_SUBSCRIPTIONS = "Debug subscriptions";
	public static final String KEY_LATIN = "Latin";
	public static final String KEY_USE_RSV = "Use RSV";
	public static final String KEY_LOCAL_CALENDAR = "Local Calendar";
	public static final String KEY_LOCAL_CALENDAR_ORDER = "Local Calendar Order";
	public static final String KEY_NAB = "NAB";
	public static final String KEY_LONG_PASSAGES = "Longer passages";
	public static final String KEY_MASS_PRAYERS = "Mass Prayers";
	public static final String KEY_PSALM_PRAYERS = "Psalm-prayers";
	public static final String KEY_PRIVATE_PRAYERS = "Private Prayers";
	public static final String KEY_MASS_READING_COMMENTARY = "Mass Commentary";
	public static final String KEY_BLINDMODE = "Blind Mode";
	public static final String KEY_PAGEMODE = "Page Mode";
	public static final String KEY_DISABLE_BACK = "Disable Back Button";
	public static final String KEY_DISAPPEARING_TOOLBAR = "Disappearing Toolbar";
	public static final String KEY_DARK_TOOLBAR = "Dark Toolbar";
	public static final String KEY_ALREADY_EXPLAINED_TOOLBAR = "Explained toolbar";
	public static final String KEY_INVITATORY_HOUR = "Invitatory Hour";
	public static final String KEY_OFFER_PODCASTS = "Offer podcasts";
	public static final String KEY_IGNORE_ZENSANEX = "Ignore Zensanex";
	public static final String KEY_DEBUG_SOUP = "Debug soup";
	public static final String KEY_DEVELOPMENT = "Development";
	public static final String KEY_FIX_STRIPES = "Fix Stripes bug";
	public static final String KEY_MUSIC_DOWNLOAD_DATES = "Music download dates";
	public static final String KEY_WIDE_MARGINS = "Wide margins";
	public static final String KEY_DAYTIME_PSALM_MODE = "Daytime Psalms";
	public static final String KEY_SELECTABLE_CONTENT = "Selectable Content";
	public static final String KEY_ACTIVITY_TIMER_DURATION = "Activity Timer";
	public static final String KEY_NEXT_NEWSLETTER_OFFER = "Next newsletter offer";
	public static final String KEY_EXTRA_MASS_READINGS_LANGUAGE = "Extra Mass Readings language";	
	public static final String KEY_OFFERED_TEXT_STYLE = "Text Style offered";
	public static final String KEY_ADVERTISED_AUDIO = "Advertised audio";
	public static final String KEY_CALENDAR_SETTINGS = "Calendar Settings";
	public static final String KEY_LAST_ILLUSTRATION_UPDATE_CHECK = "Last checked illustrations for update";
	public static final String KEY_USE_S3 = "Download from S3";
	public static final String KEY_LOG_TO_STRING = "Log to string";
	
	/**
	 * Process-wide caches for the two one-time prompts. They start false on each process launch
	 * and become true once the stored flag is seen or written, so later checks skip the preference
	 * read.
	 */
	static boolean alreadyExplainedToolbar = false;
	static boolean offeredTextStyleAlready = false;

	public static final boolean DEFAULT_USE_HTTPS = true;
	public static final boolean DEFAULT_USE_S3 = false;
	public static final boolean DEFAULT_CHANT_MARKS = false;
	public static final boolean DEFAULT_ADVERTISED_AUDIO = false;
	public static final boolean DEFAULT_ASSUME_PURCHASED = false;
	public static final boolean DEFAULT_USE_SD_CARD = false;
	public static final boolean DEFAULT_AMERICAN_CANTICLES = false;
	public static final boolean DEFAULT_LONG_PASSAGES = false;
	public static final boolean DEFAULT_MASS_PRAYERS = true;
	public static final boolean DEFAULT_PSALM_PRAYERS = true;
	public static final boolean DEFAULT_PRIVATE_PRAYERS = false;
	public static final boolean DEFAULT_MASS_READING_COMMENTARY = false;
	public static final boolean DEFAULT_BLINDMODE = false;
	public static final boolean DEFAULT_DISAPPEARING_TOOLBAR = true;
	public static final boolean DEFAULT_DARK_TOOLBAR = false;
	public static final boolean DEFAULT_OFFER_PODCASTS = true;
	public static final boolean DEFAULT_IGNORE_ZENSANEX = false;
	public static final boolean DEFAULT_DEBUG_SUBSCRIPTIONS = false;
	public static final boolean DEFAULT_FIX_STRIPES = false;
	public static final boolean DEFAULT_WIDE_MARGINS = false;
	public static final boolean DEFAULT_PAGEMODE = false;
	public static final boolean DEFAULT_DEBUG_SOUP = false;
	public static final boolean DEFAULT_DEVELOPMENT= false;
	public static final boolean DEFAULT_LOG_TO_STRING = false;
	public static final boolean DEFAULT_DISABLE_BACK = false;
	public static final boolean SHOULD_OFFER_CREED_IN_SLOW_MOTION = false;
	public static final boolean DEFAULT_SUBSCRIPTIONS = false;
	/**
	 * Some settings have both a String default and a numeric or boolean twin holding the same
	 * value, for example DEFAULT_LATIN "0" with DEFAULT_LATIN_INT 0, or
	 * DEFAULT_EXTRA_MASS_READINGS_LANGUAGE "-1" with its int -1.
	 */
	public static final String DEFAULT_NAB = "0";
	public static final boolean DEFAULT_NAB_BOOLEAN = false;
	public static final String DEFAULT_USE_RSV = "0";
	public static final int DEFAULT_USE_RSV_INT = 0;
	public static final String DEFAULT_LATIN = "0";
	public static final int DEFAULT_LATIN_INT = 0;
	public static final String DEFAULT_INVITATORY_HOUR = "0";
	public static final String DEFAULT_DAYTIME_PSALM_MODE = "0";
	public static final String DEFAULT_ACTIVITY_TIMER_DURATION = "300";
	public static final String DEFAULT_SECOND_LANGUAGE = "0";
	public static final int DEFAULT_SECOND_LANGUAGE_INT = 0;
	public static final String DEFAULT_EXTRA_MASS_READINGS_LANGUAGE = "-1";
	public static final int DEFAULT_EXTRA_MASS_READINGS_LANGUAGE_INT = -1;
	public static final String KEY_SECOND_LANGUAGE = "Languages";
	public static final String DEFAULT_CALENDAR_SETTINGS = "";
	public static final String DEFAULT_SELECTABLE_CONTENT = "";
	public static final String DEFAULT_USER_SELECTIONS = "";
	public static final String KEY_USER_SELECTIONS = "User Selections";
	public static final String KEY_FILES_NEEDING_UPDATE = "Files needing update";
	/**
	 * Because it begins with "z_", KeyDoesNotAffectDisplay returns true for this key.
	 */
	public static final String KEY_RECENCY = "z_Recency";
	public static final String KEY_SUBSCRIPTIONS = "SubscriptionTest";
	public static final String KEY_SUPPRESSING_PINCH_ZOOM = "Suppress pinch zoom";
	public static final int DEFAULT_ESV_FORMAT_INT = 0;
	public static final String KEY_ESV_FORMAT = "ESV format";

	/**
	 * Stores true whatever the current value is; the change is made through apply, so the disk
	 * write finishes later.
	 */
	public static final void setDisappearingToolbar(SharedPreferences pref)
	{
		SharedPreferences.Editor prefEditor;
    	prefEditor = pref.edit();
		prefEditor.putBoolean(KEY_DISAPPEARING_TOOLBAR, true);
		prefEditor.apply();
	}

	/**
	 * Returns false without reading pref; the stored-flag logic lives in shouldExplainToolbarOLD.
	 */
	public static final boolean shouldExplainToolbar(SharedPreferences pref)
	{
		return false;
	}
	
	public static final boolean shouldExplainToolbarOLD(SharedPreferences pref)
	{
		// Checks the static flag first, then the stored boolean, which reads as false when the key
		// is absent. On a hit, the static flag is set so that the next call skips the preference
		// read.
		if (ZensanexSettings.alreadyExplainedToolbar || pref.getBoolean(ZensanexSettings.KEY_ALREADY_EXPLAINED_TOOLBAR, false))
		{
			ZensanexSettings.alreadyExplainedToolbar = true;
			return false;
		}
		
		// Free ride. Save for the future, and return true.
		SharedPreferences.Editor prefEditor;
    	prefEditor = pref.edit();
		prefEditor.putBoolean(KEY_ALREADY_EXPLAINED_TOOLBAR, true);
		prefEditor.apply();
		// With the static flag set, a repeated call in the same process returns false at the first
		// check.
		ZensanexSettings.alreadyExplainedToolbar = true;
		return true;
	}

	public static final boolean KeyDoesNotAffectDisplay(String key)
	{
		// Prefixing a space makes this equivalent to testing whether key starts with "z_". For
		// example, "z_Recency" becomes " z_Recency" and matches, while "Latin" becomes " Latin"
		// and does not. A null key becomes " null" and returns false instead of throwing.
		return (" " + key).startsWith(" z_"); // keys beginning with z_, such as z_Recency
	}
	
	/**
	 * Move to settings fragment
	 * @param activity
	 */
	public static void show(Activity activity)
	{
		// Uses the framework android.app.FragmentManager, so the fragment shown must be a
		// framework fragment.
		FragmentManager manager = activity.getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Putting the transaction on the back stack lets Back pop the settings fragment and return
		// to what was beneath it.
		transaction.addToBackStack("Settings");
		ZensanexSettingsFragment frag = new ZensanexSettingsFragment();
		
		// The fragment is added on top of whatever the webFrame container already holds, rather
		// than replacing it.
		transaction.add(com.zensanex.android.R.id.webFrame, frag);
		// commit schedules the transaction to run later on the main thread; it throws
		// IllegalStateException if called after the activity has saved its state.
		transaction.commit();
	}

	/**
	 * Only shows the text style once, ever.
	 * @param pref
	 */
	
	public static final boolean shouldOfferTextStyle(SharedPreferences pref)
	{
		// Uses the same once-only pattern as shouldExplainToolbarOLD, keyed on
		// KEY_OFFERED_TEXT_STYLE. Only the first call across the app's stored history returns
		// true, and it records that fact both in memory and in preferences.
		if (offeredTextStyleAlready || pref.getBoolean(KEY_OFFERED_TEXT_STYLE, false))
		{
			ZensanexSettings.offeredTextStyleAlready = true;
			return false;
		}
		
		// Free ride. Save for the future, and return true.
		SharedPreferences.Editor prefEditor;
    	prefEditor = pref.edit();
		prefEditor.putBoolean(KEY_OFFERED_TEXT_STYLE, true);
		prefEditor.apply();
		ZensanexSettings.offeredTextStyleAlready = true;
		return true;
	}
	
	/**
	 * Clears both the static flag and the stored key, so the next shouldOfferTextStyle call
	 * returns true again. Removing the key makes getBoolean fall back to its false default.
	 */
	public static final void reOfferTextStyle (SharedPreferences pref) {
		ZensanexSettings.offeredTextStyleAlready = false;
		SharedPreferences.Editor prefEditor;
    	prefEditor = pref.edit();
		prefEditor.remove(KEY_OFFERED_TEXT_STYLE);
		prefEditor.apply();

	}
	
	void dummy()
	{
		logDebug("");
	}
	
	/**
	 * Writes at debug level under the tag "U-Set".
	 */
	private static void logDebug(String message)
	{
		Log.d("U-Set", message);
	}
}
