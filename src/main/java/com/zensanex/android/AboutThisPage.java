/*
 * Shows a help dialog for a named page. show() puts the page name in the fragment's arguments, and
 * onCreateDialog loads About/<name>.htm from the app's assets into a WebView inside an AlertDialog
 * with Close, Index and Back buttons. Once the dialog is shown, each button's click handler is
 * replaced, so Index jumps to About/index.htm and Back steps back through the WebView's history
 * without closing the dialog. The hosting activity must be a MainActivity, since show() takes one
 * and onCreateDialog casts to it.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public final class AboutThisPage {

    public static void show(MainActivity activity, String pageName) {
        FragmentManager fm = activity.getFragmentManager();
        AboutFragment f = new AboutFragment();
        Bundle b = new Bundle();
        b.putString("pageName", pageName);
        f.setArguments(b);
        f.show(fm, "about");
    }

    // ------------------------------------------------------------------------------------------
    // AboutFragment
    // ------------------------------------------------------------------------------------------

    public static class AboutFragment extends DialogFragment
            implements View.OnClickListener
    {
        private Dialog dlg;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle b = getArguments();
            String pageName = b.getString("pageName");

            Activity activity = getActivity();
            MainActivity self = (MainActivity) activity;
            super.onCreate(savedInstanceState);
            // Declared final so that every button listener below works on this same WebView.
            final WebView wv = new WebView(getActivity());
            wv.setWebViewClient(new WebViewClient());
            wv.loadUrl("file:///android_asset/About/" + pageName + ".htm");
            dlg = new AlertDialog.Builder(activity)
                        .setView(Utilities.wrapWebView(wv, getActivity()))
                        .setTitle("About This Page")
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int whichButton) {
                                        Log.e("AboutThisPage", "Close " + whichButton);
                                        getDialog().dismiss();
                                    }
                                }
                         )
                        .setNeutralButton("Index", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int whichButton) {
                                wv.loadUrl("file:///android_asset/About/index.htm");
                            }
                        })
                        .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int whichButton) {
                                wv.goBack();
                            }
                        })
                        .create();
            dlg.setCanceledOnTouchOutside(false);
            // The buttons can be fetched with getButton only after the dialog is shown, so the
            // work is done here. Setting a View.OnClickListener replaces the dialog's handler, and
            // after that a click closes the dialog only if the new listener dismisses it.
            dlg.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    final AlertDialog dlg = (AlertDialog) dialog;

                    Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Close keeps its closing behaviour by calling dismiss itself.
                            dlg.dismiss();
                        }
                    });

                    Button b2 = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            wv.loadUrl("file:///android_asset/About/index.htm");
                        }
                    });

                    Button b3 = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                    b3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Back walks the WebView's own page history, so after following a link
                            // or pressing Index it returns to the earlier page.
                            wv.goBack();
                        }
                    });
                }
            });

            return dlg;
        }

        @Override
        public void onClick(View view) {
        }
    }
}
