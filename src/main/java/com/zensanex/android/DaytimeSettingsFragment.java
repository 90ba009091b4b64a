/*
 * Builds a preferences screen for choosing daytime hours: three check boxes for the main hour, and
 * an "Other Hours" list that is rebuilt from Univ each time the main hour changes. Each group acts
 * like a radio group. Its listener refuses an uncheck, and a new choice unchecks the other boxes.
 * The choice is then recorded and confirmed in Univ and announced by a local broadcast. onCreate
 * opens the edit in Univ and builds the screen. onCreateView puts the list under a settings
 * toolbar, and onDestroyView undoes the toolbar state it set.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DaytimeSettingsFragment extends PreferenceFragment {

    /**
     * The transaction is put on the back stack as "Daytime Hours", so Back removes the fragment
     * and onDestroyView runs.
     */
    public static void show(Activity activity)
    {
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.addToBackStack("Daytime Hours");
        ft.add(R.id.webFrame, new DaytimeSettingsFragment());
        ft.commit();
    }

    private static final String DSF_TERCE = "dsf3";
    private static final String DSF_SEXT = "dsf6";
    private static final String DSF_NONE = "dsf9";

    /**
     * Any parse failure, including null or text such as "12a", gives 0, so a real 0 cannot be told
     * apart from bad input.
     */
    private int IntegerFromString(String s)
    {
        int result;
        try {
            result = Integer.parseInt(s);
        } catch(Throwable t) {
            result = 0;
        }
        return result;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Paired with menuDisappeared in onDestroyView.
        ZensanexState.state.toolbarVisibility.menuAppeared();
        SettingsToolbarView tbv;
        Context ctx = container.getContext();
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams ll_lp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll.setLayoutParams(ll_lp);
        tbv = new SettingsToolbarView(ctx, getFragmentManager());
        ll.addView(tbv);

        FrameLayout fl = new FrameLayout(ctx);
        LinearLayout.LayoutParams fl_lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fl.setLayoutParams(fl_lp);
        ll.addView(fl);

        // The list is inflated with ll as its parent for layout parameters, then placed in fl
        // below the toolbar; if it is null, only the toolbar shows.
        View view = super.onCreateView(inflater, ll, savedInstanceState);
        if (view != null)
        {
            view.setBackgroundColor(Color.BLACK);
            fl.addView(view);
        }
        return ll;
    }

    @Override
    public void onDestroyView()
    {
        // Runs before super.onDestroyView, while getView still returns this fragment's view.
        ZensanexState.stopObservers(getView());
        ZensanexState.state.toolbarVisibility.menuDisappeared();
        ZensanexState.state.toolbarVisibility.onRedisplay();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The size 3 matches the loops in onCreate and onMainHourSelected, so mainHourEntries must
     * return at least three titles.
     */
    CheckBoxPreference mainHourPrefs[] = new CheckBoxPreference[3];

    /**
     * Univ records the click before fillOtherHoursList runs, so the rebuilt list reflects the new
     * main hour. The broadcast goes out only after the confirm call.
     */
    private void onMainHourSelected(int index)
    {
        for (int i = 0; i < 3; ++i)
            if (i != index)
                mainHourPrefs[i].setChecked(false);

        Univ.clickedOnMainHourEntry(index);
        fillOtherHoursList();
        Univ.confirmEditedDaytimeSettings();
        reportDaytimeSettingsChange();
    }

    private void reportDaytimeSettingsChange()
    {
        // The action string is this class's canonical name, so receivers must register for that
        // same string.
        Intent intent = new Intent(DaytimeSettingsFragment.class.getCanonicalName());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    CheckBoxPreference otherHoursPrefs[];
    PreferenceCategory otherHoursCategory;

    /**
     * Old boxes are removed and the array is replaced, so earlier references to other-hour boxes
     * go stale. An empty entry array leaves the category empty. If checkedIndex matches no
     * position, for example -1, no box starts checked. Needs otherHoursCategory to be set first.
     */
    private void fillOtherHoursList()
    {
        Activity activity = getActivity();
        int checkedIndex = Univ.buildOtherHourMasks();
        String others[] = Univ.otherHourEntries();
        int nEntries = others.length;
        otherHoursPrefs = new CheckBoxPreference[nEntries];
        otherHoursCategory.removeAll();
        for (int i = 0; i < nEntries; ++i)
        {
            CheckBoxPreference p = new CheckBoxPreference(activity);
            p.setTitle(others[i]);
            p.setDefaultValue(i == checkedIndex);
            p.setPersistent(false);
            final int ii = i;
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                                            {
                                                @Override
                                                public boolean onPreferenceChange(Preference preference, Object newValue)
                                                {
                                                    // Returning false vetoes the change, so tapping the
                                                    // checked box leaves it checked, and the choice
                                                    // moves only when another box is checked.
                                                    if (!((Boolean) newValue)) return false;
                                                    DaytimeSettingsFragment.this.onOtherHoursSelected(ii);
                                                    return true;
                                                }
                                            }
            );
            otherHoursCategory.addPreference(p);
            otherHoursPrefs[i] = p;
        }
    }

    /**
     * Same exclusive pattern as the main hours, but the list is not rebuilt.
     */
    private void onOtherHoursSelected(int index)
    {
        for (int i = 0; i < otherHoursPrefs.length; ++i)
            if (i != index)
                otherHoursPrefs[i].setChecked(false);

        Univ.clickedOnOtherHoursEntry(index);
        Univ.confirmEditedDaytimeSettings();
        reportDaytimeSettingsChange();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // The screen is built in code rather than from a resource.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);
        PreferenceManager.getDefaultSharedPreferences(getActivity());

        root.setTitle("Daytime Settings");

        // Opens the edit before the entries and current index are read. Each later choice is
        // confirmed right away by the selection handlers.
        Univ.startEditingDaytimeSettings();

        PreferenceCategory mainHourCategory = new PreferenceCategory(activity);
        mainHourCategory.setTitle("Main Hour");
        root.addPreference(mainHourCategory);

        String mainHours[] = Univ.mainHourEntries();
        int mainHourIndex = Univ.getMainHourIndex();

        // With mainHourIndex 1, only the second box gets true as its default and starts checked.
        for (int i = 0; i < 3; ++i)
        {
            CheckBoxPreference p = new CheckBoxPreference(activity);
            p.setTitle(mainHours[i]);
            p.setDefaultValue(i == mainHourIndex);
            p.setPersistent(false);
            final int ii = i;
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        if (!((Boolean) newValue)) return false;
                        DaytimeSettingsFragment.this.onMainHourSelected(ii);
                        return true;
                    }
                }
            );
            mainHourCategory.addPreference(p);
            mainHourPrefs[i] = p;
        }


        PreferenceCategory otherHoursCat = new PreferenceCategory(activity);
        otherHoursCat.setTitle("Other Hours");
        root.addPreference(otherHoursCat);
        // Stored before fillOtherHoursList, which fills this category.
        otherHoursCategory = otherHoursCat;

        fillOtherHoursList();

        // The screen is attached only after both categories are filled.
        setPreferenceScreen(root);

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Returns false for every key.
     */
    static final boolean ownsPreferencesKey(String key)
    {
        return false;
    }

    void dummy(){logDebug("");logInfo("");}
    /**
     * Both log helpers use the tag "DaytimeSettings".
     */
    private static void logDebug(String msg){Log.d("DaytimeSettings", msg);}
    private static void logInfo(String msg){Log.i("DaytimeSettings", msg);}

}
