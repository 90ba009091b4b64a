/*
 * Holds font size, serif choice, a signed brightness whose sign selects night mode, and the
 * day-background and night-foreground hue and saturation, and maps them to colours.
 * loadFromPreferences and saveToPreferences move all seven values to and from the default
 * SharedPreferences under fixed keys. Saving also publishes the brightness to ZensanexState.state.
 * In day mode text is black on an HSB background, and at night the background is black and the
 * text takes the HSB colour, with brightness() supplying B either way.
 */
package com.zensanex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/** Stores font size, brightness and some other things */
public final class ZensanexDisplaySettings {
	private float textSize72;
	public boolean useSerifFont = true;

	/** Brightness between -1.0 and 1.0; negative values mean night mode */
	public float doubleEndedBrightness = 1.0F;

	/**
	 * Writes only when the size differs from the stored value, or from the default when none is
	 * stored. apply() updates memory at once and disk in the background.
	 */
	public static void saveFontSize72ToPreferences(Context context, float sizeIn72nds) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		float currentSize72 = preferences.getFloat("Font Size", TextSizes.defaultSizeIn72nds());
		if (sizeIn72nds == currentSize72)
			return;             // nothing to do !
		SharedPreferences.Editor editor = preferences.edit();
		saveFontSize72ToPreferencesEditor(editor, sizeIn72nds);
		editor.apply();
	}

	private static void saveFontSize72ToPreferencesEditor(SharedPreferences.Editor editor, float sizeIn72nds) {
		editor.putFloat("Font Size", sizeIn72nds);
	}

	public static float getPreferencesFontSize72(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat("Font Size",
				TextSizes.defaultSizeIn72nds());
	}

	public static boolean getPreferencesSerifFont(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Serif Font", true);
	}

	public static float getPreferencesDoubleEndedBrightness( Context context) {
		return getPreferencesDoubleEndedBrightness( PreferenceManager.getDefaultSharedPreferences(context));
	}

	public static float getPreferencesDoubleEndedBrightness(SharedPreferences preferences) {
		return preferences.getFloat("Brightness", 1.0F);
	}

	/**
	 * Maps the absolute brightness from 0..1 onto 102..255 and divides by 255, giving 0.4 to 1.0.
	 * Examples: 1.0 gives 1.0, 0 gives 102/255 = 0.4, and -0.5 gives round(178.5) = 179, about
	 * 0.70.
	 */
	private double brightness() {
		float db = this.doubleEndedBrightness;
		int q = db < 0.0F
				? Math.round(((-db) * 153 + 102))
				: Math.round((( db) * 153 + 102));
		return q / 255.0;
	}
	
	public boolean isNightMode() {
		return this.doubleEndedBrightness < 0.0;
	}

	/**
	 * Copies all seven fields, including the colour fields declared further down.
	 */
	ZensanexDisplaySettings(ZensanexDisplaySettings ds) {
		doubleEndedBrightness = ds.doubleEndedBrightness;
		textSize72 = ds.textSize72;
		useSerifFont = ds.useSerifFont;
		dayBackgroundH = ds.dayBackgroundH;
		dayBackgroundS = ds.dayBackgroundS;
		nightForegroundH = ds.nightForegroundH;
		nightForegroundS = ds.nightForegroundS;
	}

	/**
	 * The hue and saturation fields keep Java's default of 0.
	 */
	public ZensanexDisplaySettings() {
		textSize72 = 8.5F;
        useSerifFont = true;
        doubleEndedBrightness = 1.0F;
    }

	public ZensanexDisplaySettings setFontSize72(float textSize72) {
		this.textSize72 = textSize72;
		return this;
	}

	public ZensanexDisplaySettings setDoubleEndedBrightness(float doubleEndedBrightness) {
		this.doubleEndedBrightness = doubleEndedBrightness;
		return this;
	}

	public ZensanexDisplaySettings setSerifFontMode(boolean useSerifFont) {
		this.useSerifFont = useSerifFont;
		return this;
	}

	/**
	 * Missing keys fall back to the TextSizes default size, brightness 1.0, serif on and 0 for
	 * each hue and saturation.
	 */
	public ZensanexDisplaySettings loadFromPreferences(Context context) {
		setFontSize72(getPreferencesFontSize72(context))
				.setDoubleEndedBrightness(getPreferencesDoubleEndedBrightness(context))
				.setSerifFontMode(getPreferencesSerifFont(context));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		dayBackgroundH = preferences.getFloat(DAY_BACKGROUND_HUE_KEY, 0.0F);
		dayBackgroundS = preferences.getFloat(DAY_BACKGROUND_SATURATION_KEY, 0.0F);
		nightForegroundH = preferences.getFloat(NIGHT_FOREGROUND_HUE_KEY, 0.0F);
		nightForegroundS = preferences.getFloat(NIGHT_FOREGROUND_SATURATION_KEY, 0.0F);
		return this;
	}
	
	/**
	 * The font size is stored as TextSizes.nearestSizeIn72nds of the current size, so the saved
	 * value can differ from getFontSize72().
	 */
	public void saveToPreferences(Context context) {
		float db = getDoubleEndedBrightness();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putFloat("Brightness", db);
        editor.putBoolean("Serif Font", getSerifFontMode());
		editor.putFloat(DAY_BACKGROUND_HUE_KEY, dayBackgroundH);
		editor.putFloat(DAY_BACKGROUND_SATURATION_KEY, dayBackgroundS);
		editor.putFloat(NIGHT_FOREGROUND_HUE_KEY, nightForegroundH);
		editor.putFloat(NIGHT_FOREGROUND_SATURATION_KEY, nightForegroundS);
		saveFontSize72ToPreferencesEditor(editor, TextSizes.nearestSizeIn72nds(this.getFontSize72()));
		editor.apply();
		ZensanexState.state.doubleEndedBrightness.set(db);
	}
	
	public float getFontSize72() { return this.textSize72; }
	public float getDoubleEndedBrightness() { return this.doubleEndedBrightness; }
	public boolean getSerifFontMode() { return this.useSerifFont; }
    static final String NIGHT_FOREGROUND_SATURATION_KEY = "NightFgSat";
    static final String NIGHT_FOREGROUND_HUE_KEY = "NightFgHue";
    static final String DAY_BACKGROUND_SATURATION_KEY = "DayBgSat";
    static final String DAY_BACKGROUND_HUE_KEY = "DayBgHue";

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof ZensanexDisplaySettings)) return false;
		ZensanexDisplaySettings ds = (ZensanexDisplaySettings) o;
		// Compares all seven fields with ==.
		return textSize72 == ds.textSize72
				&&  doubleEndedBrightness==ds.doubleEndedBrightness
				&&  useSerifFont==ds.useSerifFont
				&&  dayBackgroundH==ds.dayBackgroundH
				&&  dayBackgroundS==ds.dayBackgroundS
				&&  nightForegroundH==ds.nightForegroundH
				&&  nightForegroundS==ds.nightForegroundS;
	}

	/** returns true if the item heights will be the same using these settings */
	public boolean metricsEqual(ZensanexDisplaySettings ds) {
		if (this == ds) return true;
		if (ds == null) return false;
		// Brightness and colours are left out because they do not change item heights.
		return textSize72 == ds.textSize72
				&&  useSerifFont==ds.useSerifFont;
	}

	@Override
	public int hashCode() {
		// Mixes the same seven fields that equals compares, using the 17/31 pattern.
		int result = 17;
		result = 31 * result + Float.floatToIntBits(textSize72);
		result = 31 * result + (useSerifFont ? 1 : 0);
		result = 31 * result + Float.floatToIntBits(dayBackgroundH);
		result = 31 * result + Float.floatToIntBits(dayBackgroundS);
		result = 31 * result + Float.floatToIntBits(nightForegroundH);
		result = 31 * result + Float.floatToIntBits(nightForegroundS);
		result = 31 * result + Float.floatToIntBits(doubleEndedBrightness);
		return result;
	}

    float dayBackgroundH, dayBackgroundS, nightForegroundH, nightForegroundS;

    /**
     * At night, the HSB colour from the night hue and saturation with brightness(); by day, black.
     */
    public final int foregroundColour() {
        return doubleEndedBrightness < 0.0F ?
               Graphics.AndroidColourFromHSB(nightForegroundH, nightForegroundS, brightness()) :
               Color.rgb(0, 0, 0);
    }

    /**
     * The mirror of foregroundColour: black at night, and by day the HSB colour from the day hue
     * and saturation.
     */
    public final int backgroundColour() {
        return doubleEndedBrightness < 0.0F ?
               Color.rgb(0, 0, 0) :
               Graphics.AndroidColourFromHSB(dayBackgroundH, dayBackgroundS, brightness());
    }

    /**
     * Fixed per mode, whatever the hue and brightness, with the brighter values at night. The day
     * value has the same RGB as the selection handles in UnivTextRangeView.
     */
    public final int rubricColour() {
        int r, g, b;
        if (doubleEndedBrightness < 0) {
            r = 255;
            g = 80;
            b = 0;
        } else {
            r = 204;
            g = 25;
            b = 0;
        }
        return Color.rgb(r, g, b);
    }

	/** Sets the foreground hue and saturation in night mode, otherwise the background ones. */
	public final void setSelectedColour(double hue, double saturation) {
		// Narrowed to float; the other mode's pair is left unchanged.
		if (doubleEndedBrightness < 0.0F) {
			nightForegroundH = (float)hue;
			nightForegroundS = (float)saturation;
		} else {
			dayBackgroundH = (float)hue;
			dayBackgroundS = (float)saturation;
		}
	}

	/**
	 * Returns a new {hue, saturation} array for the current mode, the same pair that
	 * setSelectedColour writes.
	 */
	public final double[] getSelectedColour() { return doubleEndedBrightness < 0.0F ? new double[] { nightForegroundH, nightForegroundS } :
														 new double[] { dayBackgroundH, dayBackgroundS }; }

}
