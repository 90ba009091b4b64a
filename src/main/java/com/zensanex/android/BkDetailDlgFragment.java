/*
 * Hosts a BkDetailPageView for the one book named by the "Identifier" argument, and sets a
 * slide-in enter transition on API 23 and above. The identifier is written to saved state and read
 * back first on recreation. When the view is torn down, edits are confirmed and the shared state
 * is told if book statuses changed, and then the view's observers are detached.
 */
package com.zensanex.android;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BkDetailDlgFragment extends  DialogFragment {

    private BkDetailPageView bkDetailPageView;

    public BkDetailDlgFragment() {
        Log.i("BkDetailDlgFragment", "BkDetailDlgFragment()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the slide right transition
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Transition slide = TransitionInflater.from(getContext()).inflateTransition(R.transition.slide_right);
            setEnterTransition(slide);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // A saved state wins over the arguments. With neither bundle the identifier is "", and a
        // bundle without the key gives null.
        String identifier = "";
        if (savedInstanceState != null) {
            identifier = savedInstanceState.getString("Identifier");
        }
        else if (args != null) {
            identifier = args.getString("Identifier");
        }
        bkDetailPageView = new BkDetailPageView(getActivity(), getFragmentManager(), identifier);
        Log.i("BkDetailDlgFragment", bkDetailPageView.toString());
        return bkDetailPageView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onBackButton() {
        FragmentManager fm = getFragmentManager();
        // getFragmentManager is null when the fragment is not attached, and then nothing is
        // popped.
        if (fm != null) {
            fm.popBackStack();
        }
        Log.d("BkDetailDlgFragment", "onBackButton");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep the identifier so that onCreateView finds it after recreation
        Bundle args = getArguments();
        if (args != null) {
            outState.putString("Identifier", args.getString("Identifier"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        // getView is the view made in onCreateView; the instanceof test is also false when it is
        // null.
        if (view instanceof BkDetailPageView) {
            BkDetailPageView bkDetailPageView = (BkDetailPageView) view;
            // This runs before super.onDestroyView, while the view and its book are still
            // reachable, and before the view's observers are detached below.
            if (bkDetailPageView.book.confirmEdits()) {
                ZensanexState.state.bookStatusesChanged();
            }
        }
        ZensanexState.stopObservers(view);
        super.onDestroyView();
   }
}
