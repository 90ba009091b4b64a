/*
 * Settings activity whose onCreate only runs the PreferenceActivity default. The three methods
 * prefixed with old each log their call, and two of them build a single header titled "Settings"
 * that names ZensanexSettingsFragment. Their names differ from the framework callbacks, so they
 * override nothing and the framework never invokes them.
 */
package com.zensanex.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.util.List;

public class ZensanexSettingsActivity extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// No preference content is loaded here. The settings screen is opened through
		// ZensanexSettings.show as a fragment.
		super.onCreate(savedInstanceState);
	}

	public void oldonBuildHeaders(List<PreferenceActivity.Header> target)
	{
		Log.i("Zensanex", "ZensanexSettingsActivity.onBuildHeaders");
		PreferenceActivity.Header header = new PreferenceActivity.Header();
		header.title = "Settings";
		header.fragment = "com.zensanex.android.ZensanexSettingsFragment";
		target.add(header);
	}

	public boolean oldonIsHidingHeaders()
	{
		Log.i("Zensanex", "ZensanexSettingsActivity.onIsHidingHeaders");
		return true;
	}

	public PreferenceActivity.Header oldonGetInitialHeader()
	{
		Log.i("Zensanex", "ZensanexSettingsActivity.onGetInitialHeader");
		PreferenceActivity.Header header = new PreferenceActivity.Header();
		header.title = "Settings";
		header.fragment = "com.zensanex.android.ZensanexSettingsFragment";
		return header;
	}
}
