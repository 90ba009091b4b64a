/*
 * Hosts a CalendarPageView as a dialog for choosing a date and a common code. The chosen pair is
 * sent back as a local broadcast, and the dialog then pops itself off the back stack. The
 * selection survives recreation through the saved instance state, falling back to fragment
 * arguments and then to today. Opening and closing are reported to the shared toolbar-visibility
 * state.
 */
package com.zensanex.android;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CalendarDialogFragment extends DialogFragment implements CalendarPageView.DateClickObserver {
    private CalendarPageView calendarPageView;
    public CalendarDialogFragment (){
        Log.i("CalendarDialogFragment", "CalendarDialogFragment()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZensanexState.state.toolbarVisibility.menuAppeared();
        Bundle args = getArguments();
        // Saved state wins over arguments, which win over today; the common code falls back to 0
        // the same way.
        int date = savedInstanceState != null ? savedInstanceState.getInt("Date")
                : args != null ? args.getInt("Date")
                : Utilities.today();
        int commonCode = savedInstanceState != null ? savedInstanceState.getInt("Common")
                : args != null ? args.getInt("Common")
                : 0;
        calendarPageView = new CalendarPageView(getActivity(),true);
        calendarPageView.selectDate(date);
        calendarPageView.selectCommon(commonCode);
        calendarPageView.setDateClickObserver(this);
        Log.i("CalendarDialogFragment", calendarPageView.toString());
        return calendarPageView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public void onBackButton() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) { fm.popBackStack(); }
        Log.d("CalendarDialogFragment", "onBackButton");
    }

    @Override public void onDateClick(int dateNumber, int commonCode) {
        // Receivers listen for MainActivity.DATE_SELECTOR and read the Date and Common extras; the
        // dialog closes right after sending.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        Intent intent = new Intent(MainActivity.DATE_SELECTOR);
        intent.putExtra("Date", dateNumber);
        intent.putExtra("Common", commonCode);
        Log.d("CalendarDialogFragment", "Sending (" + dateNumber + ',' + commonCode + ')');
        lbm.sendBroadcast(intent);
        onBackButton();
    }
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys that onCreateView reads back.
        outState.putInt("Date", calendarPageView.getSelectedDate());
        outState.putInt("Common", calendarPageView.getSelectedCommon());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        // Observers in the view tree are stopped while the view still exists, before the base
        // class destroys it; menuDisappeared balances the menuAppeared call made in onCreateView.
        ZensanexState.stopObservers(getView());
        ZensanexState.state.toolbarVisibility.menuDisappeared();
        ZensanexState.state.toolbarVisibility.onRedisplay();
        super.onDestroyView();
    }
}
