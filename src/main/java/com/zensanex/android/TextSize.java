/*
 * Shows a dialog for editing text style (serif or sans font, font size and a signed brightness)
 * with a live preview of fixed Latin text. onCreateDialog loads a ZensanexDisplaySettings from
 * preferences into settingsBeingEdited. The radio group, both sliders and the colour picker write
 * into that one object and then call fillView, which redraws either a web view or a plain
 * TextView, depending on useWebView. Only the Set button writes the edited settings back to
 * preferences; Cancel, touching outside or tapping the web preview drops them.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public final class TextSize {

    /**
     * Each call shows a new fragment under the tag textsize.
     */
    public static void show(Activity activity, boolean takeVHtoCullTo) {

        FragmentManager fm = activity.getFragmentManager();
        TextSizeFragment fragment = new TextSizeFragment();
        fragment.show(fm, "textsize");
    }

    static boolean truth() {
        return true;
    }

    public static class TextSizeFragment extends DialogFragment
            implements
            View.OnClickListener,
            RadioGroup.OnCheckedChangeListener,
            SeekBar.OnSeekBarChangeListener,
            DialogInterface.OnClickListener,
            FontPreviewViews.OnSelectedColourChangedListener {

        private static final float MIN_SIZE = 5f;
        private static final float MAX_SIZE = 48f;

        static final boolean dummyFalse = false;

        /**
         * Read once when the fragment is constructed. It decides which preview is built and which
         * fill method runs, and only the matching one of webView or previewViews and textView is
         * ever set.
         */
        private final boolean useWebView = ZensanexState.useWebView();

        private SeekBar fontSizeSlider;
        private SeekBar brightnessSlider;
        private RadioButton classicButton;
        private RadioButton modernButton;
        private TextView textView;
        private ZensanexWebView webView;
        private FontPreviewViews previewViews;

        private CheckBox scrollingButton;

        private Dialog dlg;

        private final static String exsultet = "Exsultet iam angelica turba caelorum; "
                + "exsultent divina mysteria; et pro tanti Regis victoria, tuba "
                + "insonet salutaris. "
                + "Gaudeat et tellus tantis irradiata fulgoribus; et aeterni regis "
                + "splendore illustrata, totius orbis se sentiat amisisse caliginem. "
                + "Laetetur et mater Ecclesia tanti luminis adornata fulgoribus; et "
                + "magnis populorum vocibus haec aula resultet. "
                + "\nVere dignum et iustum est, invisibilem Deum Patrem omnipotentem "
                + "Filiumque eius unigenitum, Dominum nostrum Iesum Christum toto "
                + "cordis ac mentis affectu et vocis ministerio personare. Qui pro "
                + "nobis aeterno Patri Adae debitum solvit, et veteris piaculi "
                + "cautionem pio cruore detersit. "
                + "\nHaec sunt enim festa paschalia, in quibus verus ille Agnus "
                + "occiditur, cuius sanguine postes fidelium consecrantur. Haec nox "
                + "est, in qua primum patres nostros, filios Israel eductos de "
                + "Aegypto, Mare Rubrum sicco vestigio transire fecisti.";

        private void logDebug(String text) {
            Log.d("TextSize", text);
        }

        /**
         * The working copy that every control edits; it is loaded in onCreateDialog and written to
         * preferences only by the Set button.
         */
        ZensanexDisplaySettings settingsBeingEdited;

        /**
         * Inverse of fontSizeFromSliderPosition: the square root of where the size falls between
         * MIN_SIZE and MAX_SIZE on a log scale, clamped to 0..1. Example: 8.8 gives sqrt(ln 1.76 /
         * ln 9.6), about 0.5.
         */
        static double sliderPositionFromFontSize(double fontSize) {
            if (fontSize < MIN_SIZE) return 0;
            if (fontSize > MAX_SIZE) return 1;
            return Math.sqrt(Math.log(fontSize / MIN_SIZE) / Math.log(MAX_SIZE / MIN_SIZE));
        }


        /**
         * Maps 0..1 onto 5..48 by squaring the position before the log-scale interpolation, which
         * spends more of the track on small sizes. x = 0.5 gives 5 * 9.6^0.25, about 8.8, rather
         * than the geometric midpoint near 15.5.
         */
        static double fontSizeFromSliderPosition(double x) {
            if (x < 0) return MIN_SIZE;
            if (x > 1) return MAX_SIZE;
            return MIN_SIZE * Math.exp(x * x * Math.log(MAX_SIZE / MIN_SIZE));
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Activity activity = getActivity();

            // Loaded before any view is built, because the radio group's initial check, both
            // sliders and the preview all read from it.
            settingsBeingEdited = new ZensanexDisplaySettings().loadFromPreferences(activity);

            super.onCreate(savedInstanceState);

            FrameLayout frame = new FrameLayout(activity);
            frame.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            modernButton = new RadioButton(activity);
            modernButton.setText("Modern");
            modernButton.setId(R.id.modern);
            classicButton = new RadioButton(activity);
            classicButton.setText("Classic");
            classicButton.setId(R.id.classic);
            RadioGroup rg = new RadioGroup(activity);
            rg.setOrientation(LinearLayout.HORIZONTAL);
            rg.addView(modernButton, new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
            rg.addView(classicButton, new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
            // The check is made before the listener is attached, so it does not call
            // onCheckedChanged, whose fillView would run before any preview view exists.
            rg.check(settingsBeingEdited.getSerifFontMode() ? R.id.classic : R.id.modern);
            Utilities.setPaddingScaled(rg, 10, 10, 10, 10);
            rg.setOnCheckedChangeListener(this);
            PreferenceManager.getDefaultSharedPreferences(activity);
            View preview;
            if (useWebView) {
                // The web view gets its own settings holding the font size, brightness and serif
                // mode; fillViewW then replaces them with settingsBeingEdited.
                webView = new ZensanexWebView(
                        activity,
                        null,
                        new ZensanexDisplaySettings()
                                .setFontSize72(settingsBeingEdited.getFontSize72())
                                .setDoubleEndedBrightness(settingsBeingEdited.getDoubleEndedBrightness())
                                .setSerifFontMode(settingsBeingEdited.getSerifFontMode())
                );
                // Tapping the web preview dismisses the dialog through onClick(View) without
                // saving.
                webView.setOnClickListener(this);
                Utilities.setPaddingScaled(webView, 10, 10, 10, 20);
                preview = webView;
            } else {
                previewViews = new FontPreviewViews(activity);
                textView = previewViews.textView;
                preview = previewViews;
            }
            // Draws the preview once from the loaded settings; the later callbacks keep it in
            // step.
            fillView();
            fontSizeSlider = new SeekBar(activity);
            // The listener is attached before setMax and setProgress, so any callback these calls
            // cause arrives with fromUser false and only redraws the preview.
            fontSizeSlider.setOnSeekBarChangeListener(this);
            // The slider works in indices into the TextSizes table, not in sizes. A stored size
            // between two entries is shown at the nearest one and is replaced by a table entry
            // only once the user drags.
            fontSizeSlider.setMax(TextSizes.count() - 1);
            fontSizeSlider.setProgress(TextSizes.nearestIndex(settingsBeingEdited.getFontSize72()));
            Utilities.setPaddingScaled(fontSizeSlider, 10, 0);
            TextView smallA = new TextView(activity);
            smallA.setText("A");
            smallA.setTextSize(10);
            smallA.setGravity(Gravity.CENTER);
            TextView bigA = new TextView(activity);
            bigA.setText("A");
            bigA.setTextSize(20);
            bigA.setGravity(Gravity.CENTER);
            LinearLayout llAs = new LinearLayout(activity);
            llAs.setOrientation(LinearLayout.HORIZONTAL);
            llAs.addView(smallA, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.1f));
            llAs.addView(fontSizeSlider, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.8f));
            llAs.addView(bigA, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.1f));
            Utilities.setPaddingScaled(llAs, 20, 5, 20, 5);

            brightnessSlider = new SeekBar(activity);
            brightnessSlider.setOnSeekBarChangeListener(this);
            // Brightness runs from -1 to 1 and maps onto the default 0..100 track as (b + 1) * 50,
            // so -0.3 becomes 35; onProgressChanged reverses this.
            brightnessSlider.setProgress(Math.round((settingsBeingEdited.getDoubleEndedBrightness() + 1f) * 50f));
            Utilities.setPaddingScaled(brightnessSlider, 10, 0);
            TextView smallSun = new TextView(activity);
            smallSun.setText("\u2600");
            smallSun.setTextSize(10);
            smallSun.setGravity(Gravity.CENTER);
            TextView bigSun = new TextView(activity);
            bigSun.setText("\u2600");
            bigSun.setTextSize(20);
            bigSun.setGravity(Gravity.CENTER);
            LinearLayout llSuns = new LinearLayout(activity);
            llSuns.setOrientation(LinearLayout.HORIZONTAL);
            llSuns.addView(smallSun, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.1f));
            llSuns.addView(brightnessSlider, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.8f));
            llSuns.addView(bigSun, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.1f));
            Utilities.setPaddingScaled(llSuns, 20, 5, 20, 5);

            LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(rg, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
            if (TextSize.truth()) {
                LinearLayout llpreview = new LinearLayout(activity);
                llpreview.setOrientation(LinearLayout.HORIZONTAL);
                // The preview row holds the preview at full size plus an empty zero-width view.
                // The row's weight of 1 gives it all the height the three fixed rows leave over.
                llpreview.addView(preview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                llpreview.addView(new View(activity), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
                ll.addView(llpreview, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, 0, 1.0f));
            } else {
                frame.addView(preview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            ll.addView(llAs, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
            ll.addView(llSuns, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));


            frame.addView(ll);

            // previewViews is set only in the non-web-view branch: the web view has no colour
            // preview.
            if (previewViews != null) {
                previewViews.setOnSelectedColourChangedListener(this);
                // Pushes the stored hue, saturation and night-mode flag into the colour picker so
                // it starts at the saved values.
                setPreviewSelectedColour();
            }

            // Both buttons report to onClick(DialogInterface, int), which saves only for the
            // positive one.
            dlg = new AlertDialog.Builder(activity)
                    .setView(frame)
                    .setTitle("Set text style")
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton("Set", this)
                    .setNegativeButton("Cancel", this)
                    .create();

            // Touching outside cancels the dialog, which, like Cancel, leaves preferences
            // untouched.
            dlg.setCanceledOnTouchOutside(true);

            return dlg;

        }

        private void fillView() {
            if (useWebView) {
                fillViewW();
            } else {
                fillViewT();
            }
        }

        private void fillViewW() {
            webView.setContent("<p>" + exsultet + "</p>");
            webView.setDisplaySettings(this.settingsBeingEdited);
            webView.rebuild();
        }

        private void fillViewT() {
            // Builds a drawing context from the edited settings and copies the typeface, pixel
            // size and colours of text type 0 onto the TextView, so the preview matches what that
            // context would draw.
            ZensanexDrawingContext udc = new ZensanexDrawingContext(this.settingsBeingEdited);
            Paint paint = udc.paintForTextType(0);
            textView.setTypeface(paint.getTypeface());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
            textView.setBackgroundColor(udc.backgroundColour);
            textView.setTextColor(paint.getColor());
            textView.setText(exsultet);
        }

        @Override
        public void onClick(View v) {
            getDialog().dismiss();
        }

        @Override
        public void onSelectedColourChanged(double hueDegrees, double saturation, double reducedValue) {
            settingsBeingEdited.setSelectedColour(hueDegrees, saturation);
            fillView();
        }

        private void setPreviewSelectedColour() {
            double[] hueSat = settingsBeingEdited.getSelectedColour();
            // Negative brightness counts as night mode for the picker's saturation display; the
            // value component passed is fixed at 1.0.
            previewViews.setSaturationForNightMode(settingsBeingEdited.getDoubleEndedBrightness() < 0);
            previewViews.setSelectedColour(hueSat[0], hueSat[1], 1.0);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == fontSizeSlider && fromUser) {
                // Progress is a table index, and sizeIn72ndsAt clamps it; index 3 stores 8.2.
                settingsBeingEdited.setFontSize72(TextSizes.sizeIn72ndsAt(progress));
            } else if (seekBar == brightnessSlider && fromUser) {
                float b = (float) ((progress/100. - .5) * 2);
                // progress==0 => brightness==-1.  progress==50 => brightness==0.  progress==100 => brightness==1
                boolean crossedSaturationBoundary = (b<0) != (settingsBeingEdited.getDoubleEndedBrightness()<0);
                settingsBeingEdited.setDoubleEndedBrightness(b);
                if (crossedSaturationBoundary && previewViews != null) {
                    setPreviewSelectedColour();
                }
            }
            // Runs for every change, including programmatic ones with fromUser false, so the
            // preview always matches the settings.
            fillView();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any id other than the classic button selects the modern font.
            settingsBeingEdited.setSerifFontMode(checkedId == R.id.classic);
            fillView();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // BUTTON_POSITIVE is the Set button; Cancel saves nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                logDebug("New font size = " + settingsBeingEdited.getFontSize72());
                settingsBeingEdited.saveToPreferences(getActivity());
            }
        }
    }

}
