/*
 * Shows a BkCataloguePageView as the fragment's content, with a slide-in enter transition on API
 * 23 and later. onCreateView tells the toolbar tracker that a menu appeared and sets the shared
 * date to today. onDestroyView undoes this: it stops the view's observers, reports the menu gone
 * and asks the toolbar to redisplay. The appeared and disappeared calls must stay paired.
 */
package com.zensanex.android;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BkCatalogueDlgFragment extends DialogFragment {

    private BkCataloguePageView bkCataloguePageView;

    public BkCatalogueDlgFragment()
    {
        Log.i("BkCatalogueDlgFragment", "BkCatalogueDlgFragment()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Platform fragments gained getContext() only in API 23, so the transition is set up only
        // on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setEnterTransition(TransitionInflater.from(getContext()).inflateTransition(R.transition.slide_right));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ZensanexState.state.toolbarVisibility.menuAppeared();
        ZensanexState.state.dateAndCommon.set(Utilities.today(), 0);

        bkCataloguePageView = new BkCataloguePageView(getActivity(), getFragmentManager());
        Log.i("BkCatalogueDlgFragment", bkCataloguePageView.toString());
        return bkCataloguePageView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onBackButton() {
        FragmentManager fm = getFragmentManager();
        // getFragmentManager returns null when the fragment is not attached; in that case the back
        // press only logs.
        if (fm != null) fm.popBackStack();
        Log.d("BkCatalogueDlgFragment", "onBackButton");
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Observers are stopped while getView() still returns the view, which is before
        // super.onDestroyView runs.
        ZensanexState.stopObservers(getView());
        ZensanexState.state.toolbarVisibility.menuDisappeared();
        ZensanexState.state.toolbarVisibility.onRedisplay();
        super.onDestroyView();
    }
}
