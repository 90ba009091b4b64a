/*
 * Shows a purchase dialog for one album ID. show() stores the ID in the fragment's arguments, and
 * onCreateDialog reads it back, loads a bundled HTML page chosen by the album's product code into
 * a WebView, and exposes a JavaScript object named "app" to that page. The page asks that object
 * for the price text, the button label and the subscription status, all taken from the shared
 * Commerce.commerce object. Its buy() call closes the dialog, records the album in
 * purchaseInProgress and starts the purchase through the hosting activity, which must be a
 * MainActivity because the fragment casts it.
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
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class AboutPurchases {

    /**
     * The ID travels in the arguments Bundle rather than a field, so the platform hands it back
     * when it recreates the fragment, because onCreateDialog reads it only from getArguments().
     */
    public static void show(FragmentManager fm, int id) {
        AboutFragment f = new AboutFragment();
        Bundle b = new Bundle();
        b.putInt("albumID", id);
        f.setArguments(b);
        f.show(fm, "about");
    }

    // ------------------------------------------------------------------------------------------
    // AboutFragment
    // ------------------------------------------------------------------------------------------

    public static class AboutFragment extends DialogFragment
            implements View.OnClickListener
    {
        private MainActivity self;

        private Dialog dlg;
        private int albumID;

        public class WebViewJavaScriptInterface{

            private final String priceMessage;

            public WebViewJavaScriptInterface(String priceMessage) {
                this.priceMessage = priceMessage;
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public String getPriceMessageFromJavascript(){
                return priceMessage;
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public String getBuyOrRenewMessageFromJavascript() {

                // A user who held this album's subscription before is offered "Renew now";
                // everyone else sees "Subscribe now".
                boolean wasEver = Commerce.commerce.wasEverSubscribed(AboutFragment.this.albumID);
                return wasEver ? "Renew now" : "Subscribe now";
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public String getSubscriptionStatusMessageFromJavascript() {
                String maybe = Commerce.commerce.subscriptionStatusMessage(AboutFragment.this.albumID);
                // A missing status becomes an empty string, so the page never receives null.
                return maybe == null ? "" : maybe;
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public boolean isGoogle() {
                return false;
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void buy() {
                Log.d("AboutPurchases", "Submitted");
                dlg.dismiss();
                // The album is recorded before startPurchase is called, so it is already set for
                // the whole purchase.
                Commerce.commerce.purchaseInProgress = albumID;
                Commerce.commerce.startPurchase(self, albumID);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle b = getArguments();
            albumID = b.getInt("albumID");
            String productCode =  UnivAudio.getAlbumProductCode(albumID);

            boolean asCalendar = UnivApplication.BUILT_AS_CALENDAR;

            Activity activity = getActivity();
            self = (MainActivity) activity;
            super.onCreate(savedInstanceState);
            WebView wv = new WebView(getActivity());
            wv.setWebViewClient(new WebViewClient());
            // The asset name comes straight from the product code: a code X loads purchases/X.htm.
            String path = "file:///android_asset/purchases/" + productCode + ".htm";
            wv.loadUrl(path);
            WebSettings webSettings = wv.getSettings();
            webSettings.setJavaScriptEnabled(true);

            String price = Commerce.commerce.purchasePrice(albumID);
            // For example, a price of "$1.99" on a subscription album gives "for $1.99 per month"
            // followed by the store sentence. With no known price the text falls back to generic
            // in-app subscription or purchase wording saying the price will be shown before
            // buying.
            String priceMessage = (price != null)
                    ? ( (UnivAudio.albumIsSubscription(albumID) ? "for " + price + " per month" : "for " + price)
                            + " through the Amazon Appstore.")
                    : (UnivAudio.albumIsSubscription(albumID))
                        ? "as an in-app subscription. ".concat("The Amazon Appstore will tell you the exact price before you buy.")
                        : "as an in-app purchase. ".concat("The Amazon Appstore will tell you the exact price before you buy.");

            dlg = new AlertDialog.Builder(activity)
                    .setView(Utilities.wrapWebView(wv, getActivity()))
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int whichButton) {
                                    Log.e("AboutThisPage", "Close " + whichButton);
                                    getDialog().dismiss();
                                }
                            }
                    )
                    .create();
            dlg.setCanceledOnTouchOutside(false);
            // The object is registered under "app", the name the page's scripts use to reach these
            // methods.
            wv.addJavascriptInterface(new WebViewJavaScriptInterface(priceMessage), "app");
            return dlg;
        }

        @Override
        public void onClick(View view) {
        }
    }
}
