/*
 * Builds the app's settings screen in code, as a PreferenceFragment whose onCreate assembles a
 * PreferenceScreen category by category. Most preferences are tied to ZensanexState settings in
 * both directions: change listeners write the user's choice into the setting, and Observers
 * registered on those settings write changes made elsewhere back into the list's value and
 * summary. Other preferences carry a key and are stored directly in the default SharedPreferences.
 * adjustVisibilityOfPreferences adds or removes the American canticles, NAB and ESV layout
 * preferences according to the calendar country and ESV use, and it rebuilds the extra-language
 * list; it runs at the end of onCreate and again after calendar and language changes. onDestroy
 * removes every Observer that onCreate and the builders registered.
 */
package com.zensanex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements OnSharedPreferenceChangeListener so that onSharedPreferenceChanged sees changes to
 * keyed, persisted preferences, but only between onResume and onPause.
 */
public class ZensanexSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A null value is how ensureShowingAmericanCanticlesPreference knows the switch is not
     * currently in hoursCategory; a non-null value means it has been added there.
     */
    private SwitchPreference americanCanticlesPreference = null; // added and removed as the calendar country changes
    private ListPreference massExtraLanguagePreference = null;
    /**
     * Set in onCreate; the American canticles switch is added to and removed from this category,
     * so it must be set before adjustVisibilityOfPreferences first runs.
     */
    private PreferenceCategory hoursCategory = null;
    private PreferenceCategory readingsAtMassCategory = null;
    /**
     * Both visibility holders are created in onCreate and dereferenced by
     * adjustVisibilityOfPreferences, so they must exist before its first call.
     */
    private PreferenceVisibility nabVisibility = null;
    private PreferenceVisibility esvFormatVisibility = null;
    static final boolean disableBackButton = false;
    /**
     * Kept so that refreshListPreference can rebuild the extra-language list from the same data
     * object whenever visibility is recomputed.
     */
    MassExtraLanguagePreferenceData massExtraLanguagePreferenceData = null;
    /**
     * Held in fields so that onDestroy can delete each one from the setting it observes; a field
     * is nulled once its observer has been removed.
     */
    Observer observer_massNAB, observer_hoursRSV, observer_calendarCode, observer_OrderOfMassLanguage, observer_massReadingsExtraLanguage;
    static final boolean useGreek = true;

    /**
     * Idempotent: showing twice or hiding twice changes nothing. Each time the switch is shown, a
     * new SwitchPreference is built, so its initial state is read from the americanCanticles
     * setting at that moment. Tip number -1 means that toggling it marks no tip as shown.
     */
    private void ensureShowingAmericanCanticlesPreference(boolean showing) {
        if (showing) {
            if (this.americanCanticlesPreference != null) // already showing it
                return;
            this.americanCanticlesPreference = BooleanSettingPreference("Use American canticles", ZensanexState.state.americanCanticles, -1);
            this.hoursCategory.addPreference(this.americanCanticlesPreference);
        } else {
            if (this.americanCanticlesPreference == null) // already not showing it
                return;
            this.hoursCategory.removePreference(this.americanCanticlesPreference);
            this.americanCanticlesPreference = null;
        }
    }

    /**
     * Shown only for calendars of countries that allow NAB but are not the USA. If the country
     * allows NAB and is not the USA, the argument is true and the switch is added; for the USA the
     * argument is false and the switch is removed.
     */
    private void ensureAmericanCanticlesPreferenceIfWanted() {
        String calendarCode = ZensanexState.state.calendarCode.value;
        ensureShowingAmericanCanticlesPreference(Univ.CalendarIsCountryAllowingNAB(calendarCode) && !Univ.CalendarIsUSA(calendarCode));
    }

    /**
     * The NAB/Jerusalem choice appears only while the selected calendar's country allows NAB, and
     * it is hidden otherwise.
     */
    private void ensureNABPreferenceIfWanted() {
        boolean showPreference = Univ.CalendarIsCountryAllowingNAB(ZensanexState.state.calendarCode.value);
        this.nabVisibility.setVisible(showPreference);
    }

    /**
     * The ESV layout list is shown exactly when Univ.isUsingESV() reports that ESV is in use.
     */
    private void ensureESVFormatPreferenceIfWanted() {
        boolean weAreUsingESV = Univ.isUsingESV();
        this.esvFormatVisibility.setVisible(weAreUsingESV);
    }

    /**
     * The single place where visibility-dependent parts are recomputed. It is called from
     * onCreate, from the calendar listener and observer, and from the two language observers. Its
     * last step re-reads the extra-language entries and summary from the current state rather than
     * changing visibility.
     */
    private void adjustVisibilityOfPreferences() {
        ensureAmericanCanticlesPreferenceIfWanted();
        this.ensureNABPreferenceIfWanted();
        this.ensureESVFormatPreferenceIfWanted();
        this.refreshListPreference(this.massExtraLanguagePreference, this.massExtraLanguagePreferenceData);
    }


    /**
     * Builds a switch with no key, so nothing is persisted by the framework. Its initial state
     * comes from setting.value through setDefaultValue, and each toggle writes the new Boolean
     * into the setting. Any tipNumber other than -1 is passed to Univ.tipHasBeenShown after the
     * setting is updated. Returning true lets the switch show the new state.
     */
    SwitchPreference BooleanSettingPreference(String title, final ZensanexState.BooleanSetting setting, final int tipNumber) {
        final SwitchPreference switchPreference = new SwitchPreference(this.getActivity());
        switchPreference.setTitle(title);
        switchPreference.setDefaultValue(setting.value);

        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A SwitchPreference always delivers its new state as a Boolean, so this cast
                // holds.
                boolean value = (Boolean) newValue;
                setting.set(value);
                if (tipNumber != -1)
                    Univ.tipHasBeenShown(tipNumber);
                return true;
            }
        });

        return switchPreference;
    }

    SwitchPreference BooleanTestPreference() {
        final SwitchPreference testPreference = new SwitchPreference(getActivity());
        testPreference.setTitle("Test button");
        testPreference.setDefaultValue(true);
        testPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (Boolean) newValue;
                nabVisibility.setVisible(value);
                return true;
            }
        });
        return testPreference;
    }

    /**
     * Presents the boolean massNAB setting as a two-entry list whose values are "0" and "1". The
     * listener writes the user's choice into the setting, and observer_massNAB reflects changes
     * that come from elsewhere, such as the calendar listener resetting massNAB.
     */
    ListPreference NABSettingPreference() {
        final ZensanexState.BooleanSetting setting = ZensanexState.state.massNAB;

        final ListPreference pref = new ListPreference(this.getActivity());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Any value other than "1" counts as 0. The result is also the entry index, so 0
                // selects "Jerusalem Bible & Grail" and 1 selects "New American Bible".
                int v = "1".equals(newValue) ? 1 : 0;
                setting.set(v != 0);
                logDebug("onPreferenceChange: new value =" + newValue);
                pref.setSummary(pref.getEntries()[v]);
                // The new calendar code goes through the calendarCode setting, so the calendar
                // list and the visibility of preferences follow through observer_calendarCode when
                // that setting notifies its observers.
                if ((v != 0) && !Univ.CalendarIsCountryAllowingNAB(ZensanexState.state.calendarCode.value))
                    // NAB has just been selected but the current calendar country does not allow it, so switch the calendar to USA
                    ZensanexState.state.calendarCode.set("usa");
                return true;
            }
        });

        // Keeps the list in step when massNAB is changed outside this preference, for example when
        // a new calendar selection sets massNAB to that country's default.
        observer_massNAB = new Observer() {
            public void update(Observable o, Object arg) {
                logDebug("Observer received massNAB=" + ZensanexState.state.massNAB.value);
                pref.setValue(ZensanexState.state.massNAB.value ? "1" : "0");
                pref.setSummary(pref.getEntry());
            }
        };

        // Registered on the shared setting; onDestroy deletes it again.
        ZensanexState.state.massNAB.addObserver(observer_massNAB);

        pref.setTitle("Readings & psalms");
        pref.setEntries(new String[]{"Jerusalem Bible & Grail", "New American Bible"});
        pref.setEntryValues(new String[]{"0", "1"});
        // The default value and the summary use the same mapping: true gives "1" and the New
        // American Bible entry, false gives "0" and the Jerusalem Bible entry.
        pref.setDefaultValue(setting.value ? "1" : "0");
        pref.setSummary(pref.getEntries()[setting.value ? 1 : 0]);

        return pref;
    }

    /**
     * Built only when onCreate finds RSV available. Its listener can refuse a change and offer a
     * purchase instead, and observer_hoursRSV keeps the list in step with the hoursRSV setting.
     */
    ListPreference RSVSettingPreference() {
        final ZensanexState.IntegerSetting setting = ZensanexState.state.hoursRSV;

        final ListPreference pref = new ListPreference(this.getActivity());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Text that does not parse becomes 0, which is the Jerusalem Bible entry.
                int v = IntegerFromString((String) newValue);
                // Picking RSV while purchaseStateRSV() returns 1 and Univ.get(23) is below 3 opens
                // the purchase screen instead. Returning false rejects the change, so both the
                // list and the setting keep their old value.
                if ((v > 0) && (Commerce.commerce.purchaseStateRSV() == 1) && (Univ.get(23) < 3)) {
                    // offer the purchase on the UI thread instead of switching
                    logDebug("Scheduling the purchase.");
                    // AboutPurchases.show is called with 49 through runOnUiThread, using the
                    // fragment manager that is current when it runs.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ZensanexSettings", "Launching the purchase");
                            AboutPurchases.show(getFragmentManager(), 49);
                        }
                    });
                    return false;
                }
                setting.set(v);
                logDebug("onPreferenceChange: new value =" + newValue);
                // The setting value is used directly as an entry index, so this relies on v being
                // 0 or 1 to match the two entries.
                pref.setSummary(pref.getEntries()[v]);
                return true;
            }
        });

        // Removed in onDestroy through observer_hoursRSV.
        setting.addObserver(observer_hoursRSV = new Observer() {
            public void update(Observable o, Object arg) {
                logDebug("Observer received hoursRSV=" + setting.value);
                pref.setValue("" + setting.value);
                // The same rule applies here: setting.value must be 0 or 1 to index one of the two
                // entries.
                pref.setSummary(pref.getEntries()[setting.value]);
            }
        });

        pref.setTitle("English readings");
        pref.setEntries(new String[]{"Jerusalem Bible", "Revised Standard Version"});
        pref.setEntryValues(new String[]{"0", "1"});
        pref.setDefaultValue("" + setting.value);
        pref.setSummary(pref.getEntries()[setting.value]);

        return pref;
    }

    /**
     * Lists the local calendars from Univ.localCalendarList. A choice stores the code, resets
     * massNAB to that country's default and then recomputes visibility.
     */
    ListPreference CalendarCodeSettingPreference() {
        final ZensanexState.StringSetting setting = ZensanexState.state.calendarCode;

        final ListPreference pref = new ListPreference(this.getActivity());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logDebug("onPreferenceChange: new value = " + newValue);
                String code = (String) newValue;
                setting.set(code);
                // The summary shows the calendar's display name from Univ.calendarName rather than
                // the raw code.
                pref.setSummary(Univ.calendarName(code, 1));
                // massNAB is reset on every calendar choice. For example, choosing a calendar
                // whose country defaults to NAB turns it on, and choosing one that does not turns
                // it off.
                ZensanexState.state.massNAB.set(Univ.CalendarIsCountryDefaultingToNAB(code));
                // Runs after both calendarCode and massNAB are updated, so the visibility checks
                // see the new calendar.
                adjustVisibilityOfPreferences();
                return true;
            }
        });

        // Handles calendar changes not made through this list, including the NAB listener
        // switching the calendar to "usa". It updates the selected value first, then visibility,
        // then the summary.
        observer_calendarCode = new Observer() {
            public void update(Observable o, Object arg) {
                String code = ZensanexState.state.calendarCode.value;
                logDebug("Observer received calendarCode=" + code);
                pref.setValue(code);
                adjustVisibilityOfPreferences();
                pref.setSummary(Univ.calendarName(code, 1));
            }
        };

        ZensanexState.state.calendarCode.addObserver(observer_calendarCode);

        pref.setTitle("Local Calendar");
        // codes and names are parallel arrays; the list pairs entry i's name with code i.
        Univ.LocalCalendarList itemData = Univ.localCalendarList();
        String[] entryValues = itemData.codes;
        pref.setEntries(itemData.names);
        pref.setEntryValues(entryValues);
        String code = setting.value;
        logDebug("CalendarCodeSettingPreference: code := " + code);
        pref.setDefaultValue(code);
        pref.setSummary(Univ.calendarName(code, 1));

        return pref;
    }

    /**
     * Lists the religious-order calendars and writes the chosen code to calendarOrderCode. No
     * observer is registered, so changes made to that setting elsewhere show up only when the
     * screen is rebuilt.
     */
    ListPreference CalendarOrderCodeSettingPreference() {
        final ZensanexState.StringSetting setting = ZensanexState.state.calendarOrderCode;

        final ListPreference pref = new ListPreference(this.getActivity());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logDebug("onPreferenceChange: new value = " + newValue);
                String code = (String) newValue;
                setting.set(code);

                // show the chosen entry as the summary
                int index = pref.findIndexOfValue(code);
                index = index < 0 ? 0 : index;
                pref.setSummary(pref.getEntries()[index]);
                return true;
            }
        });

        pref.setTitle("Religious Order");
        Univ.LocalCalendarList itemData = Univ.localCalendarOrderList();
        String[] entryValues = itemData.codes;
        pref.setEntries(itemData.names);
        pref.setEntryValues(entryValues);
        String code = setting.value;
        logDebug("CalendarOrderCodeSettingPreference: code := " + code);
        pref.setDefaultValue(code);
        // The same clamp applies at build time: a stored code that is missing from the list
        // displays the first entry's name as the summary.
        int index = pref.findIndexOfValue(code);
        index = index < 0 ? 0 : index;
        pref.setSummary(pref.getEntries()[index]);

        return pref;
    }

    /**
     * Describes an integer setting shown as a list: which setting it is, its titles, the entry
     * labels, the integer code for each entry, and the mapping from a code back to an entry index.
     * entryNames and entryValues must be the same length and in the same order, because
     * ListPreference pairs labels and values by position.
     */
    abstract static class IntegerListPreferenceData {
        abstract ZensanexState.IntegerSettingInterface getSetting();

        abstract String logTitle();

        abstract String title();

        /**
         * Must return a valid entry index for any stored code, because callers use it directly to
         * index the entries. Each subclass here clamps a negative lookup result to 0.
         */
        abstract int codeToIndex(int code);

        abstract String[] entryNames();

        abstract int[] entryValues();
    }

    /**
     * Builds a list for any IntegerListPreferenceData. Its listener parses the chosen value,
     * stores it and updates the summary through codeToIndex. refreshListPreference fills in the
     * title, entries, values, default and initial summary.
     */
    ListPreference IntegerListPreference(final IntegerListPreferenceData data) {
        final ZensanexState.IntegerSettingInterface setting = data.getSetting();

        final ListPreference answer = new ListPreference(this.getActivity());

        answer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                logDebug(data.logTitle() + "::onPreferenceChange: new value = " + newValue);
                // A value that fails to parse is stored as -1.
                int n = -1;
                try {
                    n = Integer.parseInt((String) newValue);
                } catch (Exception e) {
                }
                setting.set(n);
                int index = data.codeToIndex(n);
                answer.setSummary(answer.getEntries()[index]);
                return true;
            }
        });

        this.refreshListPreference(answer, data);

        return answer;
    }

    /**
     * ListPreference holds only string values, so each integer code is turned into its decimal
     * string; for example, codes {0, 5} become {"0", "5"}. The default value and the summary both
     * come from the setting's current value. Calling this again on an existing list replaces its
     * entries, which is how adjustVisibilityOfPreferences refreshes the extra-language list.
     */
    void refreshListPreference(ListPreference answer, IntegerListPreferenceData data) {
        answer.setTitle(data.title());
        String[] entryNames = data.entryNames();
        int[] entryValues = data.entryValues();
        // The count is taken from the codes, so entryNames must have at least as many elements for
        // the summary lookup to stay in range.
        int count = entryValues.length;
        String[] entryStrings = new String[count];
        for (int i = 0; i < count; i++)
            entryStrings[i] = "" + entryValues[i];
        answer.setEntries(entryNames);
        answer.setEntryValues(entryStrings);
        int n = data.getSetting().get();
        answer.setDefaultValue("" + n);
        int index = data.codeToIndex(n);
        answer.setSummary(answer.getEntries()[index]);
    }

    /**
     * Returns 0 for null or non-numeric text, because every Throwable from parseInt is caught.
     */
    private int IntegerFromString(String string) {
        try {
            return Integer.parseInt(string);
        } catch (Throwable th) {
            return 0;
        }
    }

    /**
     * Connects the Order of Mass second-language setting to a list. Entry i's code comes from
     * Univ.secondLanguageCode(i), so labels and codes line up by position.
     */
    static class OrderOfMassSecondLanguagePreferenceData extends IntegerListPreferenceData {
        @Override
        ZensanexState.IntegerSettingInterface getSetting() {
            return ZensanexState.state.orderOfMassSecondLanguage;
        }

        @Override
        String logTitle() {
            return "OrderOfMassSecondLanguage";
        }

        @Override
        String title() {
            return "Language";
        }

        @Override
        String[] entryNames() {
            return Univ.secondLanguageEntries();
        }

        /**
         * A negative index from Univ becomes 0, so an unknown code displays the first entry.
         */
        @Override
        int codeToIndex(int code) {
            int index = Univ.secondLanguageIndex(code);
            return index < 0 ? 0 : index;
        }

        /**
         * One code is produced for each label. For example, three labels give the codes for
         * indices 0, 1 and 2, in that order.
         */
        @Override
        int[] entryValues() {
            int count = this.entryNames().length;
            int[] answer = new int[count];
            for (int i = 0; i < count; i++) {
                answer[i] = Univ.secondLanguageCode(i);
            }
            return answer;
        }
    }

    /**
     * Connects the esvFormat setting to the ESV layout list. This list is shown or hidden through
     * esvFormatVisibility.
     */
    static class ESVFormatPreferenceData extends IntegerListPreferenceData {
        @Override
        ZensanexState.IntegerSettingInterface getSetting() {
            return ZensanexState.state.esvFormat;
        }

        @Override
        String logTitle() {
            return "ESVFormat";
        }

        @Override
        String title() {
            return "Layout";
        }

        @Override
        String[] entryNames() {
            return Univ.esvFormatEntries();
        }

        /**
         * Clamps a negative lookup result to 0, as the other adapters do.
         */
        @Override
        int codeToIndex(int code) {
            int index = Univ.esvFormatIndex(code);
            return index < 0 ? 0 : index;
        }

        @Override
        int[] entryValues() {
            int count = this.entryNames().length;
            int[] answer = new int[count];
            for (int i = 0; i < count; i++) {
                answer[i] = Univ.esvFormatCode(i);
            }
            return answer;
        }
    }

    /**
     * Connects the Mass readings extra-language setting to its list. This is the only adapter that
     * is kept in a field, because adjustVisibilityOfPreferences rebuilds its entries.
     */
    static class MassExtraLanguagePreferenceData extends IntegerListPreferenceData {
        @Override
        ZensanexState.IntegerSettingInterface getSetting() {
            return ZensanexState.state.massReadingsExtraLanguage;
        }

        @Override
        String logTitle() {
            return "MassExtraLanguage";
        }

        @Override
        String title() {
            return "Extra language";
        }

        @Override
        String[] entryNames() {
            return Univ.massReadingsLanguageEntries();
        }

        /**
         * Codes that Univ cannot place map to the first entry.
         */
        @Override
        int codeToIndex(int code) {
            int index = Univ.massReadingsLanguageIndex(code);
            return index < 0 ? 0 : index;
        }

        @Override
        int[] entryValues() {
            int count = this.entryNames().length;
            int[] answer = new int[count];
            for (int i = 0; i < count; i++) {
                answer[i] = Univ.massReadingsLanguageCode(i);
            }
            return answer;
        }
    }

    /**
     * Connects the Hours language setting to its list; getSetting narrows its return type to
     * IntegerSetting.
     */
    static class HoursLatinOrOtherLanguagePreferenceData extends IntegerListPreferenceData {
        @Override
        ZensanexState.IntegerSetting getSetting() {
            return ZensanexState.state.hoursLatinOrOtherLanguage;
        }

        @Override
        String logTitle() {
            return "HoursLatinOrOtherLanguage";
        }

        @Override
        String title() {
            return "Language";
        }

        @Override
        String[] entryNames() {
            return Univ.hoursLanguageEntries();
        }

        /**
         * Codes that Univ cannot place map to the first entry.
         */
        @Override
        int codeToIndex(int code) {
            int index = Univ.hoursLanguageIndex(code);
            return index < 0 ? 0 : index;
        }

        @Override
        int[] entryValues() {
            int count = this.entryNames().length;
            int[] answer = new int[count];
            for (int i = 0; i < count; i++)
                answer[i] = Univ.hoursLanguageCode(i);
            return answer;
        }
    }

    /**
     * Puts a SettingsToolbarView above the standard preference list, inside a vertical
     * LinearLayout that fills its parent. The list view is created by super with this layout as
     * parent and then placed in a full-size FrameLayout. menuAppeared here is paired with
     * menuDisappeared in onDestroyView.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZensanexState.state.toolbarVisibility.menuAppeared();

        LinearLayout answer = new LinearLayout(container.getContext());
        answer.setOrientation(LinearLayout.VERTICAL);
        answer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        SettingsToolbarView toolbarView = new SettingsToolbarView(container.getContext(), this.getFragmentManager());
        answer.addView(toolbarView);

        FrameLayout frame = new FrameLayout(container.getContext());
        frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        answer.addView(frame);

        // If super returns null, only the toolbar and an empty frame are shown.
        View view = super.onCreateView(inflater, answer, savedInstanceState);
        if (view != null) {
            view.setBackgroundColor(Color.BLACK);
            frame.addView(view);
        }

        return answer;
    }

    /**
     * Stops view-level observers on the current view, reports the menu as gone and asks the
     * toolbar to redisplay, all before the view is torn down by super.
     */
    @Override
    public void onDestroyView() {
        ZensanexState.stopObservers(this.getView());
        ZensanexState.state.toolbarVisibility.menuDisappeared();
        ZensanexState.state.toolbarVisibility.onRedisplay();

        super.onDestroyView();
    }

    /**
     * Removes each Observer from the setting it was added to, then nulls the field. The null
     * checks cover observers that were never created; for example, observer_hoursRSV stays null
     * when the RSV list was not built.
     */
    @Override
    public void onDestroy() {
        if (this.observer_massNAB != null) {
            ZensanexState.state.massNAB.deleteObserver(this.observer_massNAB);
            this.observer_massNAB = null;
        }
        if (this.observer_calendarCode != null) {
            ZensanexState.state.calendarCode.deleteObserver(this.observer_calendarCode);
            this.observer_calendarCode = null;
        }
        if (this.observer_hoursRSV != null) {
            ZensanexState.state.hoursRSV.deleteObserver(this.observer_hoursRSV);
            this.observer_hoursRSV = null;
        }
        if (this.observer_OrderOfMassLanguage != null) {
            ZensanexState.state.orderOfMassSecondLanguage.deleteObserver(this.observer_OrderOfMassLanguage);
            this.observer_OrderOfMassLanguage = null;
        }
        if (this.observer_massReadingsExtraLanguage != null) {
            ZensanexState.state.massReadingsExtraLanguage.deleteObserver(this.observer_massReadingsExtraLanguage);
            this.observer_massReadingsExtraLanguage = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the whole screen. Categories appear in the order they are added. Keyed, persistent
     * preferences are stored by the framework in the default SharedPreferences, while preferences
     * without keys pass their values through ZensanexState settings. The visibility pass runs only
     * at the end, once every field it touches has been set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = ZensanexSettingsFragment.this.getActivity();

        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);

        // Read here for the stored Activity Timer choice and the Development flag.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        root.setTitle("Settings");

        /* --------------- calendar -------------- */
        {
            PreferenceCategory localCalendar = new PreferenceCategory(context);
            localCalendar.setTitle("Calendar");
            root.addPreference(localCalendar);

            // Adding the calendar list also registers observer_calendarCode, whose updates call
            // adjustVisibilityOfPreferences.
            localCalendar.addPreference(this.CalendarCodeSettingPreference());
            localCalendar.addPreference(this.CalendarOrderCodeSettingPreference());
        }


        /* --------------- Order of Mass -------------- */

        {
            PreferenceCategory orderOfMass = new PreferenceCategory(context);
            orderOfMass.setTitle("Order of Mass");
            root.addPreference(orderOfMass);

            orderOfMass.addPreference(this.IntegerListPreference(new OrderOfMassSecondLanguagePreferenceData()));
            {
                final SwitchPreference pref = this.BooleanSettingPreference("Priest\u2019s private prayers", ZensanexState.state.orderOfMassPrivatePrayers, -1);
                orderOfMass.addPreference(pref);
            }
        }

        /* --------------- readings at Mass -------------- */

        {
            PreferenceCategory readings = new PreferenceCategory(context);
            this.readingsAtMassCategory = readings;
            readings.setTitle("Readings at Mass");
            root.addPreference(readings);
            // The NAB list is added before it is wrapped, because PreferenceVisibility starts out
            // assuming its preference is present in the category.
            Preference nabPreference = this.NABSettingPreference();
            readings.addPreference(nabPreference);
            this.nabVisibility = new PreferenceVisibility(readings, nabPreference);

            Preference esvFormatPreference = this.IntegerListPreference(new ESVFormatPreferenceData());
            readings.addPreference(esvFormatPreference);
            this.esvFormatVisibility = new PreferenceVisibility(readings, esvFormatPreference);

            // Both the list and its data object are kept so that adjustVisibilityOfPreferences can
            // refresh this list later.
            this.massExtraLanguagePreference = this.IntegerListPreference(this.massExtraLanguagePreferenceData = new MassExtraLanguagePreferenceData());
            readings.addPreference(this.massExtraLanguagePreference);
            readings.addPreference(this.BooleanSettingPreference("Prayers and antiphons", ZensanexState.state.massPrayersAndAntiphons, -1));
            readings.addPreference(this.BooleanSettingPreference("Commentaries", ZensanexState.state.massCommentaries, -1));
            // Passes tip number 4, so toggling this switch marks that tip as shown; the two
            // switches above pass -1 and mark nothing.
            readings.addPreference(this.BooleanSettingPreference("Longer passages", ZensanexState.state.massLongerPassages, 4));
        }

        /* --------------- hours -------------- */

        {
            PreferenceCategory hours = new PreferenceCategory(context);
            hours.setTitle("Liturgy of the Hours");
            // Stored so the American canticles switch can be added to and removed from this
            // category later.
            this.hoursCategory = hours;
            root.addPreference(hours);

            hours.addPreference(this.IntegerListPreference(new HoursLatinOrOtherLanguagePreferenceData()));
            hours.addPreference(this.BooleanSettingPreference("Psalm-prayers", ZensanexState.state.hoursPsalmPrayers, 0));
            hours.addPreference(this.BooleanSettingPreference("Show chant marks", ZensanexState.state.hoursChantMarks, 3));

            // RSV is offered if purchaseStateRSV() is above 0, or otherwise if Univ.get(23) is at
            // least 3. For example, purchase state 0 with Univ.get(23) equal to 3 still shows the
            // list. When neither holds, the list is not built and observer_hoursRSV stays null.
            boolean isRSVAvailable = false;
            if (Commerce.commerce.purchaseStateRSV() > 0)
                isRSVAvailable = true;
            if (!isRSVAvailable && Univ.get(23) >= 3)
                isRSVAvailable = true;

            if (isRSVAvailable)
                hours.addPreference(this.RSVSettingPreference());
        }

        /* --------------- display -------------- */
        {
            PreferenceCategory display = new PreferenceCategory(context);
            display.setTitle("Display");
            root.addPreference(display);

            {
                // Keyed, persistent switches are saved under their keys with no listener here, so
                // other code reads them by those keys.
                SwitchPreference switchPreference = new SwitchPreference(context);
                switchPreference.setTitle("Page by page");
                switchPreference.setDefaultValue(false);
                switchPreference.setKey("Page Mode");
                switchPreference.setPersistent(true);
                display.addPreference(switchPreference);

                switchPreference = new SwitchPreference(context);
                switchPreference.setTitle("Wider margins");
                switchPreference.setDefaultValue(false);
                switchPreference.setKey("Wide margins");
                switchPreference.setPersistent(true);
                display.addPreference(switchPreference);
            }

            // The system screen-off timeout is read, with 0 if it cannot be found, and is only
            // logged.
            int originalTimeout = android.provider.Settings.System.getInt(this.getActivity().getApplicationContext().getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 0);
            logDebug("Timeout = " + originalTimeout);

            ListPreference activityTimerPreference = new ListPreference(context);
            activityTimerPreference.setTitle("Keep screen turned on");
            // The values pair with the labels as seconds: 300 is 5 minutes and 600 is 10 minutes.
            String[] values = new String[]{"0", "300", "600"};
            activityTimerPreference.setEntries(new String[]{"Use device settings", "Add 5 minutes", "Add 10 minutes"});
            activityTimerPreference.setEntryValues(values);
            activityTimerPreference.setDefaultValue("300");
            activityTimerPreference.setKey("Activity Timer");
            activityTimerPreference.setPersistent(true);

            // The initial summary comes from the stored value, with "300" ("Add 5 minutes") if
            // nothing is stored; an unknown value shows the first entry. Later changes are
            // reflected by onSharedPreferenceChanged.
            int index = activityTimerPreference.findIndexOfValue(sharedPref.getString("Activity Timer", "300"));
            index = index < 0 ? 0 : index;
            activityTimerPreference.setSummary(activityTimerPreference.getEntries()[index]);
            display.addPreference(activityTimerPreference);

            {
                SwitchPreference switchPreference = new SwitchPreference(context);
                switchPreference.setTitle("I AM BLIND");
                switchPreference.setDefaultValue(false);
                switchPreference.setKey("Blind Mode");
                switchPreference.setPersistent(true);
                display.addPreference(switchPreference);
            }

        }

        /* --------------- alerts -------------- */
        {
            PreferenceCategory alerts = new PreferenceCategory(context);
            alerts.setTitle("Alerts");
            root.addPreference(alerts);
            // One alert preference is added for each entry that
            // HourTimePreference.hourTimerEntries() returns.
            for (HourTimePreference.HourTimerData item : HourTimePreference.hourTimerEntries())
                alerts.addPreference(new HourTimePreference(context, item));
        }

        {
            PreferenceCategory category = new PreferenceCategory(context);
            category.setTitle("Moments");
            root.addPreference(category);

            SwitchPreference switchPreference = new SwitchPreference(context);
            switchPreference.setTitle("Show alerts");
            switchPreference.setDefaultValue(false);
            switchPreference.setKey("Moments");
            switchPreference.setPersistent(true);
            category.addPreference(switchPreference);
        }

        /* --------------- web-based services ----------- */
        if (UnivApplication.registrationCode != null) {
            PreferenceCategory servicesCategory = new PreferenceCategory(context);
            servicesCategory.setTitle("Web-based services");
            root.addPreference(servicesCategory);

            {
                ButtonPreference emailButton = new ButtonPreference(context);
                emailButton.setTitle("Set up daily emails");
                emailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startEmailService();
                    }
                });

                servicesCategory.addPreference(emailButton);
            }
        }

        /* --------------- testing ----------- */
        if (UnivApplication.isMyCatholicCalendar()) {
            PreferenceCategory testingCategory = new PreferenceCategory(context);
            testingCategory.setTitle("Testing");
            root.addPreference(testingCategory);

            {
                ButtonPreference testReviewButton = new ButtonPreference(context);
                testReviewButton.setTitle("Request review");
                testReviewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UnivApplication.application.requestAppReview(ZensanexSettingsFragment.this.getActivity());
                    }
                });

                testingCategory.addPreference(testReviewButton);
            }
        }

        /* --------------- advanced options -------------- */

        {
            PreferenceCategory advanced = new PreferenceCategory(context);
            advanced.setTitle("Advanced");
            root.addPreference(advanced);

            // Passes -1, so toggling this switch marks no tip.
            advanced.addPreference(this.BooleanSettingPreference("Offer Easter alleluias", ZensanexState.state.showAlleluias, -1));

            {
                SwitchPreference switchPreference = new SwitchPreference(context);
                switchPreference.setTitle("Show latest podcast");
                switchPreference.setDefaultValue(true);
                switchPreference.setKey("Offer podcasts");
                switchPreference.setPersistent(true);
                advanced.addPreference(switchPreference);
            }

            {
                SwitchPreference switchPreference = new SwitchPreference(context);
                switchPreference.setTitle("Automatic toolbar");
                switchPreference.setDefaultValue(true);
                switchPreference.setKey("Disappearing Toolbar");
                switchPreference.setPersistent(true);
                advanced.addPreference(switchPreference);
            }

            {
                SwitchPreference switchPreference = new SwitchPreference(context);
                switchPreference.setTitle("Make toolbar dark");
                switchPreference.setDefaultValue(false);
                switchPreference.setKey("Dark Toolbar");
                switchPreference.setPersistent(true);
                advanced.addPreference(switchPreference);
            }

            {
                final SwitchPreference switchPreference = new SwitchPreference(getActivity());
                switchPreference.setTitle("Suppress pinch-zoom");
                // Not keyed: the initial state is read from ZensanexState, and each toggle is
                // written back through its setter.
                switchPreference.setDefaultValue(ZensanexState.state.suppressingPinchZoom());
                switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean value = (Boolean) newValue;
                        ZensanexState.state.setSuppressingPinchZoom(value);
                        return true;
                    }
                });
                advanced.addPreference(switchPreference);
            }

            {
                SwitchPreference switchPreference = new SwitchPreference(context);
                switchPreference.setTitle("Send diagnostic data");
                switchPreference.setDefaultValue(false);
                switchPreference.setKey("Log to string");
                switchPreference.setPersistent(true);
                advanced.addPreference(switchPreference);
            }

            {
                SwitchPreference switchPreference = new SwitchPreference(context);
                switchPreference.setTitle("Subscription diagnostics");
                switchPreference.setDefaultValue(false);
                switchPreference.setKey("Debug subscriptions");
                switchPreference.setPersistent(true);
                advanced.addPreference(switchPreference);
            }

            {
                SwitchPreference switchPreference = new SwitchPreference(context);
                switchPreference.setTitle("Audio download diagnostics");
                switchPreference.setDefaultValue(false);
                switchPreference.setKey("Debug soup");
                switchPreference.setPersistent(true);
                advanced.addPreference(switchPreference);
            }

            // Added only when StripesLayout.OfferStripesFix() returns true.
            if (StripesLayout.OfferStripesFix()) {
                {
                    SwitchPreference switchPreference = new SwitchPreference(context);
                    switchPreference.setTitle("Fix Android 13 \"Stripes\" bug");
                    switchPreference.setDefaultValue(false);
                    switchPreference.setKey("Fix Stripes bug");
                    switchPreference.setPersistent(true);
                    advanced.addPreference(switchPreference);
                }
            }

            {
                // only offered when there is more than one place to store downloaded audio
                MusicFiles files = MusicFiles.musicFiles;
                // The choice is stored under "Music on SD card".
                java.io.File[] directories = files.getMusicDownloadBaseDirectories();
                if (directories.length > 1) {
                    SwitchPreference audioDirectorySetting = new SwitchPreference(context);
                    audioDirectorySetting.setTitle("Use SD card for audio");
                    audioDirectorySetting.setDefaultValue(false);
                    audioDirectorySetting.setKey("Music on SD card");
                    audioDirectorySetting.setPersistent(true);
                    advanced.addPreference(audioDirectorySetting);
                }
            }
            {
                final SwitchPreference switchPreference = new SwitchPreference(getActivity());
                switchPreference.setTitle("Mass: play Gospel only");
                // Uses the same getter and setter pattern as the pinch-zoom switch, here with the
                // Gospel-only setting.
                switchPreference.setDefaultValue(ZensanexState.state.massReadingsShouldPlayGospelOnly());
                switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean checked = (Boolean) newValue;
                        ZensanexState.state.setMassReadingsShouldPlayGospelOnly(checked);
                        return true;
                    }
                });
                advanced.addPreference(switchPreference);
            }
            {
                final SwitchPreference switchPreference = new SwitchPreference(getActivity());
                switchPreference.setTitle("Hours: silent hymns");
                switchPreference.setDefaultValue(ZensanexState.state.silentHymnsInHours());
                switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean checked = (Boolean) newValue;
                        ZensanexState.state.setSilentHymnsInHours(checked);
                        return true;
                    }
                });
                advanced.addPreference(switchPreference);
            }
            {
                // Opens a confirmation dialog that cannot be dismissed with Back or an outside
                // tap. "Delete files" deletes the downloads held by both MusicFiles and
                // SoupManager, and "Cancel" does nothing.
                final ButtonPreference deleteButton = new ButtonPreference(context);
                deleteButton.setTitle("Delete downloaded audio");
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        {
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setMessage("Do you want to delete all the audio files that were downloaded by this app? If they are needed in the future, they will be downloaded again, automatically.")
                                    .setTitle("Downloaded audio files")
                                    .setCancelable(false)
                                    .setPositiveButton("Delete files",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    MusicFiles.musicFiles.deleteDownloadedFiles();
                                                    SoupManager.manager().deleteDownloadedFiles();
                                                }
                                            })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            }).create();
                            dialog.show();
                        }
                    }
                });

                advanced.addPreference(deleteButton);
            }
        }

        /* --------------- development menu ----------- */
        if (sharedPref.getBoolean("Development", false) || UnivApplication.isMyCatholicCalendar()) {
            PreferenceCategory development = new PreferenceCategory(context);
            development.setTitle("Development");
            root.addPreference(development);

            {
                SwitchPreference switchPreference = new SwitchPreference(context);
                switchPreference.setTitle("Ignore Daily Prayer");
                switchPreference.setDefaultValue(false);
                switchPreference.setKey("Ignore Zensanex");
                switchPreference.setPersistent(true);
                development.addPreference(switchPreference);
            }
            if (UnivApplication.isMyCatholicCalendar()) {
                ButtonPreference deleteCodeButton = new ButtonPreference(context);
                deleteCodeButton.setTitle("Delete registration code");
                deleteCodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        {
                            // Confirmation is required before UnivApplication.application.forget()
                            // runs; "Cancel" leaves everything unchanged.
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setMessage("Do you want to delete the registration code?")
                                    .setTitle("Registration code")
                                    .setCancelable(false)
                                    .setPositiveButton("Delete code",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    UnivApplication.application.forget();
                                                }
                                            })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            }).create();
                            dialog.show();
                        }
                    }
                });

                development.addPreference(deleteCodeButton);
            }

        }

        // Installed only after every category has been built.
        this.setPreferenceScreen(root);

        // The Order of Mass language and the extra Mass language both trigger a full visibility
        // pass, which also rebuilds the extra-language list from the current state.
        this.observer_OrderOfMassLanguage = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                adjustVisibilityOfPreferences();
            }
        };

        ZensanexState.state.orderOfMassSecondLanguage.addObserver(this.observer_OrderOfMassLanguage);

        this.observer_massReadingsExtraLanguage = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                adjustVisibilityOfPreferences();
            }
        };
        ZensanexState.state.massReadingsExtraLanguage.addObserver(this.observer_massReadingsExtraLanguage);

        // The first visibility pass. hoursCategory, nabVisibility, esvFormatVisibility and the
        // extra-language fields are all set by this point.
        this.adjustVisibilityOfPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause, so keyed changes are seen
        // only while the fragment is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Keys with no preference on this screen are ignored. Only the Activity Timer summary needs
     * updating, because the keyed switches show their own state.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        if (preference == null)
            return;
        if (key.equals("Activity Timer")) { // keep the summary showing the chosen entry
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    /**
     * Does nothing when there is no registration code. A non-empty code is sent as the regcode
     * query parameter of a web page opened in a new task. An empty code is replaced by "g" plus
     * the device identity, followed by "." and Univ.emailHash of that identity, and a different
     * page is opened.
     */
    private void startEmailService() {
        String code = UnivApplication.registrationCode;
        if (code == null)
            return;
        if (code.length() > 0) {
            String URLString = "http://www.daily-prayer.example/" + "email-regcode.htm" + "?regcode=" + code;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(URLString));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // no registration code: use the device identity with its hash
            String identityCode = "g" + Univ.getIdentity(getActivity());
            String URLString = "http://www.daily-prayer.example/" + "email-regcode-direct.htm" + "?regcode=" + identityCode + "." + Univ.emailHash(identityCode);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(URLString));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    void dummy() {
        logDebug("");
    }

    /**
     * All debug output from this fragment goes to Log.d under one tag.
     */
    private static void logDebug(String info) {
        Log.d("U-SetFrag", info);
    }

    /**
     * Tracks whether a preference is currently in its category, so repeated requests neither add
     * it twice nor remove it twice. It assumes the preference is already in the category when
     * constructed, because currentVisibility starts as true.
     */
    static class PreferenceVisibility {
        private PreferenceCategory whichCategory;
        private Preference whichPreference;
        private boolean currentVisibility;

        public PreferenceVisibility(PreferenceCategory whichCategory, Preference whichPreference) {
            this.whichCategory = whichCategory;
            this.whichPreference = whichPreference;
            this.currentVisibility = true;
        }

        /**
         * Returns early when the state is unchanged. For example, two calls to setVisible(false)
         * remove the preference once, and a later setVisible(true) adds it back.
         */
        public void setVisible(boolean visible) {
            if (this.currentVisibility == visible)
                return;
            this.currentVisibility = visible;
            if (visible)
                this.whichCategory.addPreference(this.whichPreference);
            else
                this.whichCategory.removePreference(this.whichPreference);
        }
    }

    public void dismissYourself() {
    }
}
