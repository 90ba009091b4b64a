/*
 * Builds the About dialog, a long diagnostic report shown in a scrolling TextView whose web and
 * email addresses are made clickable. The report is first assembled as HTML, converted to styled
 * text, and then extended with plain-text sections. It reads many shared singletons: commerce,
 * region, state, downloads and several logs. Creating the dialog calls menuAppeared on the toolbar
 * visibility tracker and onDismiss calls menuDisappeared, so the two stay paired. asHTML prepares
 * plain-text reports for the HTML part, and a Registration code button either buys a code or opens
 * code entry, depending on the build and on whether a code is registered.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class AboutZensanex {

    public static void show(final MainActivity activity) {

        FragmentManager fm = activity.getFragmentManager();
        AboutFragment f = new AboutFragment();
        f.show(fm, "about");
    }

    /**
     * Converts plain text to HTML, keeping layout: runs of spaces alternate space and &nbsp; so
     * they are not collapsed, and a tab becomes five spaces. Example: "a  b" becomes "a &nbsp;b".
     */
    static private String asHTML(String in)
    {
        StringBuilder sb = new StringBuilder();
        boolean lastWasSpace = false;

        for (char c : in.toCharArray())
        {
            // Any character other than a space ends a run, so the next space is written as a plain
            // space again.
            if (c != ' ') lastWasSpace = false;

            if (c == ' ')
            {
                // Within a run, spaces alternate between plain and &nbsp;. With three spaces, "a
                // b" gives "a &nbsp; b": the second space becomes &nbsp; and resets the flag, so
                // the third is plain again.
                if (lastWasSpace)
                {
                    sb.append("&nbsp;");
                    lastWasSpace = false;
                    continue;
                }

                lastWasSpace = true;
                sb.append(c);

            }
            else if (c == '\t')
            {
                // The flag was already cleared at the top of the loop, so a space that follows a
                // tab is written plain.
                sb.append("&nbsp; &nbsp; &nbsp;");
            }
            else
            {
                switch (c)
                {
                    // Newlines become <br> because the HTML parser would otherwise treat them as
                    // ordinary whitespace.
                    case '\n': sb.append("<br>");     break;
                    case '"':  sb.append("&quot;");   break;
                    case '&':  sb.append("&amp;");    break;
                    case '<':  sb.append("&lt;");     break;
                    case '>':  sb.append("&gt;");     break;
                    default:
                        // Non-ASCII characters become numeric references, e.g. 'é' (233) becomes
                        // "&#233;".
                        if (c < 128)
                        {
                            sb.append(c);
                        }
                        else
                        {
                            sb.append("&#").append((int) c).append(";");
                        }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Holds the report dialog. The hosting activity must be a MainActivity because onCreateDialog
     * casts it.
     */
    public static class AboutFragment extends DialogFragment
            implements View.OnClickListener {
        private
        Dialog dlg;

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Pairs with the menuAppeared call in onCreateDialog, so the toolbar tracker is told
            // the dialog has gone.
            ZensanexState.state.toolbarVisibility.menuDisappeared();
            super.onDismiss(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            MainActivity self = (MainActivity) activity;
            super.onCreate(savedInstanceState);

            LinearLayout all = new LinearLayout(getActivity());
            all.setOrientation(LinearLayout.VERTICAL);

            TextView main = new TextView(getActivity());
            String scanCode = UnivApplication.registrationCode;
            // A registration code counts only when it is non-null and non-empty. This flag adds "
            // + code" to the heading and adds the code line, and in non-Zensanex builds it hides
            // the Registration code button.
            boolean reggedUp = scanCode != null && scanCode.length() > 0;

            // Everything appended to sb is HTML and is converted in one go by Html.fromHtml below,
            // so line breaks here must be written as <br>.
            StringBuilder sb = new StringBuilder();
            sb.append("<h1>").append(UnivApplication.APPNAME_AS_BUILT);
            if (reggedUp) sb.append(" + code");
            sb.append("</h1>");

            sb.append("<p>").append("Version ").append(Utilities.ProgramVersion(activity)).append(" (").append(Utilities.ProgramBuildDate(activity)).append(") direct download" + ", ")
                    .append(AppStoreRegion.region.reportableString()).append(".");

            sb.append(Utilities.cat("<br>", Commerce.commerce.getReportText(), ""));

            sb.append("<br>").append( "Database version " + Univ.version() + " (" + Univ.DatabaseDate() + ").");
            sb.append("<br>").append("Android " + Build.VERSION.RELEASE + " on " + Build.MANUFACTURER + "/" + Build.MODEL + " (" + Univ.bitness() +  ", API " + Build.VERSION.SDK_INT + ")");

            // An ID of 0 is treated as unassigned and left out of the report.
            int uniqueID = ZensanexState.state.getUniqueID();
            if (uniqueID != 0)
                sb.append(", @" + uniqueID);

            sb.append(".").append("<br>").append("Screen: ");
            sb.append(Utilities.Metrics.report()).append(".");
            sb.append("<br>").append(ZensanexState.state.touchExplorationState()).append(".");
            sb.append(StripesLayout.report(activity, true));

            if (reggedUp)
                sb.append("<br>").append("Registration code: " + scanCode + ".");

            // Passing these plain-text reports through asHTML escapes their markup characters and
            // keeps their spacing and newlines once the HTML parser has read them.
            sb.append(Utilities.cat("<br>", AboutZensanex.asHTML(Commerce.commerce.getPriceListReport()), ""));
            sb.append(Utilities.cat("<br>", AboutZensanex.asHTML(Commerce.commerce.getQueryPurchasesReport()), ""));

            // A null or empty history adds nothing. Otherwise only its newlines are turned into
            // <br>, and all its other characters reach the HTML parser unchanged.
            String subsHistory = Commerce.commerce.getPurchaseHistory();
            if (subsHistory != null) {
                if (subsHistory.length() > 0) {
                    sb.append("<br>");
                    sb.append(subsHistory.replace("\n", "<br>"));
                }
            }

            sb.append("</p>");
            sb.append("<p>").append("Copyright &copy; 1996&ndash;" + Univ.CopyrightYear() + " Acme Press Co." + "</p>");
            sb.append("<h4>").append("Acknowledgements").append("</h4>");

            // From here on, sections are appended to text that is already converted, so they are
            // plain text and use '\n' for line breaks.
            SpannableStringBuilder doc = SpannableStringBuilder.valueOf(Html.fromHtml(sb.toString()));

            doc.append(Univ.copyright());

            {
                String log = ZensanexState.state.getAudioVisibilityLog();
                if (log.length() > 0)
                    doc.append('\n').append(log).append('\n');
            }

            {
                Utilities.Subscriptions priceProvider = Utilities.delegate.subscriptions(self);

                if (priceProvider != null) {
                    String report = priceProvider.subscriptionHistory();
                    if (report != null) {
                        doc.append("\n\nSubscription data:\n");
                        doc.append(report);
                    }
                }
            }

            {
                String report = MusicFiles.musicFiles.reportDownloadedFiles();
                if (report.length() > 0) {
                    doc.append("\n\nDownloads:\n");
                    doc.append(report);
                }
            }

            // Unlike the other log sections, this one is added whenever logging was requested,
            // even if the log is empty.
            if (UnivApplication.application.soupLoggingRequested()) {
                String report = UnivApplication.activityLog();
                doc.append("\nActivity log:\n");
                doc.append(report);
            }

            {
                String report = Utilities.licenceLogger.contents();
                if (!report.isEmpty()) {
                    doc.append("\nLicensing log:\n");
                    doc.append(report);
                }
            }

            if (MainActivity.needsExtraGoogleSubscriptionLogging()) {
                // logString is refreshed first, and the copy is taken while holding the buffer's
                // lock, so writers synchronised on the same buffer cannot change it mid-read.
                ZensanexState.state.updateLogStringFromC();
                StringBuffer logString = ZensanexState.state.logString;
                synchronized (logString) {
                    String report = logString.toString();
                    doc.append(("Diagnostics:\n\n") + report + "\n");
                }
            }

            {
                String report = MusicDownloadsDirect.diagnostics();
                if (report.length() > 0)
                    doc.append(("Downloads:\n\n") + report + "\n");
            }

            doc.append("\n\nTechnical data:\n\n");
            doc.append(Utilities.dpiDetails(self)).append("\n");

            // Storing the text as SPANNABLE lets Linkify attach link spans to it afterwards.
            main.setText(doc, TextView.BufferType.SPANNABLE);
            main.setLinkTextColor(Color.WHITE);
            // Tapping the report text dismisses the dialog through onClick below.
            main.setOnClickListener(this);
            Linkify.addLinks(main, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

            ScrollView sv = new ScrollView(activity);
            Utilities.setPaddingScaled(sv, 20, 10);
            sv.addView(main);
            // A weight of 1 lets the scroll view take the space left over in the vertical layout.
            all.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            AlertDialog.Builder diagBuilder = new AlertDialog.Builder(activity)
                    .setView(all)
                    .setTitle("About " + UnivApplication.upgradedAppName())
                    .setIcon(R.drawable.ic_launcher);
                    // Zensanex builds always show the button, and it buys a code. Other builds
                    // show it only when no code is registered, and there it opens the code-entry
                    // dialog.
                    if (UnivApplication.BUILT_AS_ZENSANEX) {
                        diagBuilder.setNegativeButton("Registration code", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int whichButton) {
                                UnivApplication.application.buyRegistrationCode();
                            }
                        });
                    }
                    else {
                        if (!reggedUp)
                            diagBuilder.setNegativeButton("Registration code", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int whichButton) {
                                    AboutFragment.this.enterRegistrationCode(self);
                                }
                            });
                    }
                    // The empty listener is enough, because AlertDialog dismisses the dialog after
                    // a button's listener returns.
                    diagBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int whichButton) {
                                }
                            }
                    );
                    dlg = diagBuilder.create();
            dlg.setCanceledOnTouchOutside(false);

            // Called here, when the dialog is created, to pair with the menuDisappeared call in
            // onDismiss.
            ZensanexState.state.toolbarVisibility.menuAppeared();
            return dlg;
        }

        @Override
        public void onClick(View view) {
            getDialog().dismiss();
        }

        void enterRegistrationCode(Context ctx) {
            // Passes both the fragment's activity and the given context on to
            // RegistrationCodeEntry.
            new RegistrationCodeEntry().enterRegistrationCode(getActivity(), ctx);
        }

        void enterRegistrationCodeOld(Context ctx) {
            final EditText edittext = new EditText(getActivity());
            // A number keyboard is requested, and the hint shows the expected nine-digit layout in
            // three groups.
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
            edittext.setHint("000-000-000");
            edittext.setMinEms(11);
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setView(edittext);
            alert.setTitle("Enter Registration Code");
            alert.setIcon(R.drawable.ic_launcher);
            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int whichButton) {}
                    });
            alert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int whichButton) {
                        }
                    });
            final AlertDialog dialog = alert.create();
            edittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Non-digits are stripped before counting, so "123-456-789" becomes
                    // "123456789", which has nine digits and enables OK. Any other digit count
                    // disables it.
                    String code = s.toString().replaceAll("\\D+","");
                    boolean ready = code.length() == 9;
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setEnabled(ready);
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // we over-ride the listener just after showing the dialog, to prevent the auto-dismiss on action
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setEnabled(false);  // disabled until it is formatted right!
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same stripping is repeated here, so the request always carries digits
                    // only. This click does not dismiss the dialog; the dialog itself is handed to
                    // the request.
                    String code = edittext.getText().toString().replaceAll("\\D+","");
                    new RegistrationCodeTask(ctx).execute(new RegistrationCodeRequest(dialog, code, Univ.getIdentity(ctx)));
                }
            });
        }
    }
}
