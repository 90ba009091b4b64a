/*
 * Builds the detail page for one book: a toolbar on top and, below it, a scrolling column with the
 * styled description, a read checkbox, an optional printed-book button, a buy button and two
 * labelled spinners for hour and frequency. Text, price and state come from the native methods of
 * a Book made from the identifier. setAccordingToBookStatus applies that state to the controls. It
 * runs at the end of construction, after a checkbox toggle that BookEdit.setActive accepts, and on
 * each BookContentUpdate from the shared observable. The view observes that observable until
 * stopObserving is called.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Observable;

public class BkDetailPageView extends LinearLayout implements ZensanexState.StoppableObserver {

    /**
     * Picks the filled or the outline check-box image from the current checked state, so it must
     * run after each setChecked.
     */
    void setReadSwitchDrawable(){
        readSwitch.setButtonDrawable(readSwitch.isChecked() ?
                R.drawable.ic_baseline_check_box_24 :
                R.drawable.ic_baseline_check_box_outline_blank_24);
    }

    /**
     * Element 0 of detailState turns reading on: it checks the box and shows the four hour and
     * frequency controls. Element 1 switches the label to the free sample and allows the buy
     * button. For example, a state of {1, 1} with price "$2" gives a checked "Read free sample",
     * visible spinners and "Buy Daily Book for $2".
     */
    void setAccordingToBookStatus() {
        int[] bookState = book.detailState();
        // When the value changes, setChecked fires ButtonCheckedChangeListener, which passes it to
        // BookEdit.setActive and may run this method again.
        readSwitch.setChecked(bookState[0] != 0);
        readSwitch.setText(bookState[1] != 0 ? "Read free sample" : "Read this book");
        setReadSwitchDrawable();
        // These indices then index the name arrays from Books, so BookEdit must return values
        // inside those arrays.
        currentHourIndex = BookEdit.getHourIndex();
        currentFrequencyIndex = BookEdit.getFrequencyIndex();
        String hourSelection = Books.namesOfHours()[currentHourIndex];
        // setSelection may later report the item to the spinner's listener, which writes the same
        // index back through setCurrentItem.
        hourSpinner.setSelection(currentHourIndex);
        String frequencySelection = Books.namesOfFrequencies()[currentFrequencyIndex];
        frequencySpinner.setSelection(currentFrequencyIndex);
        // INVISIBLE hides the controls but keeps their space, so the column does not shift when
        // reading is toggled.
        int visibility = bookState[0] != 0 ? View.VISIBLE : View.INVISIBLE;
        hourPrompt.setVisibility(visibility);
        hourSpinner.setVisibility(visibility);
        frequencyPrompt.setVisibility(visibility);
        frequencySpinner.setVisibility(visibility);
        // The button needs both element 1 and a price. If element 1 is set but priceString returns
        // null or "", the button is hidden.
        boolean showBuy = bookState[1] != 0;
        String price = null;
        if (showBuy) {
            price = book.priceString();
            showBuy = price != null && !price.isEmpty();
        }
        // GONE, unlike the spinners' INVISIBLE, removes the button's space from the column.
        buyButton.setVisibility(showBuy ? View.VISIBLE : View.GONE);
        if (showBuy) {
            buyButton.setText("Buy Daily Book for " + price);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only BookContentUpdate arguments refresh the page; other notifications on the observable
        // are ignored.
        if (arg instanceof ZensanexState.BookContentUpdate) {
            setAccordingToBookStatus();
        }
    }

    @Override
    public void stopObserving() {
        // Removes the view from the observable it joined in the constructor; later content updates
        // no longer reach it.
        ZensanexState.state.bookContentUpdate.deleteObserver(this);
    }

    /**
     * Supplies one spinner's option names and selected index, so createSelectionSpinner can build
     * both the hour and the frequency spinner.
     */
    interface SelectionBase {
        String[] items();
        int getCurrentItem();
        void setCurrentItem(int current);
    }

    /**
     * Keeps the hour choice in currentHourIndex and passes each new choice to
     * BookEdit.setHourIndex.
     */
    class HourSelection implements SelectionBase {

        @Override
        public String[] items() { return Books.namesOfHours(); }

        @Override
        public int getCurrentItem() { return currentHourIndex; }

        @Override
        public void setCurrentItem(int current) {
            // The field is set first, so the drop-down highlight, which reads getCurrentItem,
            // matches the new choice.
            currentHourIndex = current;
            BookEdit.setHourIndex(current);
        }
    }

    /**
     * Keeps the frequency choice in currentFrequencyIndex and passes each new choice to
     * BookEdit.setFrequencyIndex.
     */
    class FrequencySelection implements SelectionBase {

        @Override
        public String[] items() { return Books.namesOfFrequencies(); }

        @Override
        public int getCurrentItem() { return currentFrequencyIndex; }

        @Override
        public void setCurrentItem(int current) {
            currentFrequencyIndex = current;
            BookEdit.setFrequencyIndex(current);
        }
    }

    /**
     * The closed spinner shows black padded text on grey. The open list shows dark rows with the
     * current choice in yellow and ticked. Picking a row stores its position through the given
     * selection.
     */
    Spinner createSelectionSpinner(Context context, final SelectionBase selection) {
        Spinner spinner = new Spinner(context, null, android.R.style.Theme_Holo, Spinner.MODE_DROPDOWN);
        spinner.setBackgroundColor(0xFFCCCCCC);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, selection.items()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // A null view is passed back unchanged.
                if (view != null) {
                    TextView textView = (TextView) view;
                    textView.setTextColor(Color.BLACK);
                    textView.setPadding(20, 10, 20, 10);
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // The cast holds because the platform's simple_spinner_dropdown_item layout has a
                // TextView as its root.
                TextView row = (TextView) view;
                row.setBackgroundColor(0xFF444444);
                // The current item is read each time a row is drawn. If the current index is 2,
                // row 2 shows as "name" plus two non-breaking spaces and a check mark, in yellow;
                // every other row shows its plain name in white.
                row.setTextColor(position == selection.getCurrentItem() ? Color.YELLOW : Color.WHITE);
                String suffix = position == selection.getCurrentItem() ? "\u00A0\u00A0\u2713" : "";
                row.setText(selection.items()[position] + suffix);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // The divider is set on the drop-down's ListView as rows are drawn, because the
                // adapter only sees that list here.
                if (parent instanceof ListView) {
                    ListView list = (ListView) parent;
                    list.setDivider(new ColorDrawable(0xFFCCCCCC));
                    list.setDividerHeight(2);
                }
                return view;
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes selection.items(); onNothingSelected leaves the stored index as
                // it was.
                selection.setCurrentItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        return spinner;
    }

    /**
     * Red text colour shared by the buy button and the printed-book button.
     */
    int buttonColour() { return Color.rgb(204, 25, 0); }

    void startPurchase() {
        // Book.startPurchase returns without buying when the book has no SKU.
        book.startPurchase(activity);
    }

    class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) { }
    }

    /**
     * Passes the new checked state to BookEdit.setActive and refreshes the page only when that
     * call returns true.
     */
    class ButtonCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (BookEdit.setActive(isChecked))
                setAccordingToBookStatus();
        }
    }

    void gotoPrintedBook(Context context, String bookUrl) {
        // Prefixes the relative URL from detailDisplay with UnivApplication.http__() and opens it
        // with ACTION_VIEW. startActivity throws ActivityNotFoundException if no installed app
        // handles the URL.
        bookUrl = UnivApplication.http__() + bookUrl;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bookUrl)));
    }

    private ScrollView scrollView;
    public BkDetailToolbarView toolbarView;
    private LinearLayout linearLayout;
    private CheckBox readSwitch;
    private Button buyButton;
    private TextView descriptionView, hourPrompt, frequencyPrompt;
    private Spinner hourSpinner, frequencySpinner;
    /**
     * Copies of the spinner selections, loaded from BookEdit in setAccordingToBookStatus and
     * written by the two selection classes.
     */
    private int currentHourIndex, currentFrequencyIndex;
    boolean showCalendarName = false;
    final boolean showBottomDivider = false;
    /**
     * Created once per view from the identifier; every text and state read below goes through it.
     */
    public final Book book;
    private final String bookIdentifier;
    final Activity activity;

    public BkDetailPageView(final Activity activity, FragmentManager fragmentManager, String bookIdentifier) {
        super(activity);
        this.activity = activity;
        this.bookIdentifier = bookIdentifier;
        // Registers this view with the shared observable, which keeps a reference to it until the
        // fragment's onDestroyView stops it (stopObserving).
        ZensanexState.state.bookContentUpdate.addObserver(this);
        // Element 3 of detailState is the printed-book URL; an empty string leaves out the
        // printed-book button. The element must exist and not be null.
        book = new Book(bookIdentifier);
        String[] descriptionComponents = book.detailDisplay();
        final String printedBookURL = descriptionComponents[3];
        boolean hasPrintedBook = printedBookURL.length() > 0;
        // prepareToEdit runs here with the shared state's hour, before setAccordingToBookStatus
        // reads any state at the end of the constructor.
        book.prepareToEdit(ZensanexState.state.hour.hour);

        logInfo("BkCataloguePageView()");

        toolbarView = new BkDetailToolbarView(activity, fragmentManager);

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        setOrientation(VERTICAL);
        // The blue divider is drawn only between children, that is between the toolbar and the
        // scroll view.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(new ColorDrawable(0xFF0000FF));
        setBackgroundColor(0xFFF3F3F3);


        addView(toolbarView);

        descriptionView = new TextView(activity, null, android.R.style.Theme_Holo);
        descriptionView.setTextColor(Color.BLACK);
        descriptionView.setBackgroundColor(0xFFF3F3F3);
        // Needs both book and descriptionView set, so it cannot run earlier.
        fillInDescriptionView();

        readSwitch = new CheckBox(activity, null, android.R.style.Theme_Holo);
        // Set before any listener is attached, so this first check does not reach BookEdit;
        // setAccordingToBookStatus sets the real state later.
        readSwitch.setChecked(true);
        readSwitch.setText("Read this book");
        readSwitch.setTextColor(Color.BLACK);
        readSwitch.setPadding(readSwitch.getPaddingLeft() + 20,
                readSwitch.getPaddingTop(), readSwitch.getPaddingRight(), readSwitch.getPaddingBottom());
        readSwitch.setOnCheckedChangeListener(new ButtonCheckedChangeListener());
        readSwitch.setOnClickListener(new ButtonClickListener());

        buyButton = new Button(activity, null, android.R.style.Theme_Holo);
        buyButton.setTextColor(buttonColour());
        buyButton.setBackgroundColor(0xFFCCCCCC);
        buyButton.setGravity(Gravity.CENTER);
        buyButton.setPadding(20, 10, 20, 10);
        buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { startPurchase(); }
        });

        // Full width with a 40 px top margin. This one instance is shared by the spacers, the
        // buttons and the prompts added below.
        ViewGroup.MarginLayoutParams buyLayoutParams = new ViewGroup.MarginLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buyLayoutParams.setMargins(0, 40, 0, 0);

        hourPrompt = new Button(activity, null, android.R.style.Theme_Holo);
        hourPrompt.setTextColor(Color.DKGRAY);
        hourPrompt.setText("Where:");

        hourSpinner = createSelectionSpinner(activity, new HourSelection());

        frequencyPrompt = new Button(activity, null, android.R.style.Theme_Holo);
        frequencyPrompt.setTextColor(Color.DKGRAY);
        frequencyPrompt.setText("When:");

        frequencySpinner = createSelectionSpinner(activity, new FrequencySelection());

        // The ViewGroup.LayoutParams copy constructor keeps only width and height, so the spinners
        // get MATCH_PARENT by WRAP_CONTENT with no weight or margins.
        ViewGroup.LayoutParams spinnerLayoutParams = new ViewGroup.LayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        linearLayout = new LinearLayout(activity, null, android.R.style.Theme_Holo);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(descriptionView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        linearLayout.addView(readSwitch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView smallGap;

        // Column order: description, checkbox, then a spacer and the printed-book button if there
        // is one, then a spacer, the buy button, "Where:", the hour spinner, "When:" and the
        // frequency spinner.
        if (hasPrintedBook) {
            smallGap = new TextView(activity, null, android.R.style.Theme_Holo);
            smallGap.setBackgroundColor(0xFFF3F3F3);
            smallGap.setText(" ");
            linearLayout.addView(smallGap, buyLayoutParams);
            // Captured for the click listener, which opens the printed-book URL with this view's
            // context.
            final Context c = this.getContext();
            Button buyPrintedButton = new Button(activity, null, android.R.style.Theme_Holo);
            buyPrintedButton.setTextColor(buttonColour());
            buyPrintedButton.setBackgroundColor(0xFFCCCCCC);
            buyPrintedButton.setGravity(Gravity.CENTER);
            buyPrintedButton.setPadding(20, 10, 20, 10);
            buyPrintedButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoPrintedBook(c, printedBookURL); }
            });
            buyPrintedButton.setText("Buy printed book");
            ViewGroup.MarginLayoutParams buyPrintedLayoutParams = new ViewGroup.MarginLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            buyPrintedLayoutParams.setMargins(0, 0, 0, 40);

            linearLayout.addView(buyPrintedButton, buyLayoutParams);
        }

        // Spacer before the buy button, added whether or not the printed-book block was added.
        smallGap = new TextView(activity, null, android.R.style.Theme_Holo);
        smallGap.setBackgroundColor(0xFFF3F3F3);
        smallGap.setText(" ");
        linearLayout.addView(smallGap, buyLayoutParams);
        linearLayout.addView(buyButton, buyLayoutParams);

        linearLayout.addView(hourPrompt, buyLayoutParams);
        linearLayout.addView(hourSpinner, spinnerLayoutParams);
        linearLayout.addView(frequencyPrompt, buyLayoutParams);
        linearLayout.addView(frequencySpinner, spinnerLayoutParams);


        // The column scrolls, so a long description stays reachable. Weight 1 with MATCH_PARENT
        // lets the scroll view fill the height below the toolbar.
        scrollView = new ScrollView(activity, null, android.R.style.Theme_Holo);
        Utilities.setPaddingScaled(scrollView, 10, 10);
        scrollView.addView(linearLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        // Runs last, because it touches the checkbox, both spinners, both prompts and the buy
        // button, and all of them must exist first.
        setAccordingToBookStatus();
    }

    /**
     * Appends title, author and description, each followed by a newline, and styles each range
     * after it is appended. A title "Abc" gives the bold range 0 to 4, newline included, and the
     * author then starts at 4.
     */
    void fillInDescriptionView() {
        Utilities.setPaddingScaled(descriptionView, 10, 6);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        String[] bookDetail = book.detailDisplay();
        SpannableStringBuilder text = new SpannableStringBuilder();
        int start;
        start = text.length();
        text.append(bookDetail[0]).append("\n");
        markTitle(text, start, text.length());
        start = text.length();
        text.append(bookDetail[1]).append("\n");
        markAuthor(text, start, text.length());
        start = text.length();
        text.append(bookDetail[2]).append("\n");
        markDescription(text, start, text.length());
        descriptionView.setText(text, TextView.BufferType.SPANNABLE);
    }
    /**
     * Each mark method skips an empty range; a non-empty one gets a single span with exclusive
     * ends, so later text does not take on the style.
     */
    private void markTitle(SpannableStringBuilder text, int start, int endPlus) {
        if (start == endPlus)
            return;
        text.setSpan(new StyleSpan(Typeface.BOLD), start, endPlus,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE | Spannable.SPAN_INTERMEDIATE);
    }

    private void markAuthor(SpannableStringBuilder text, int start, int endPlus) {
        if (start == endPlus)
            return;
    }

    private void markDescription(SpannableStringBuilder text, int start, int endPlus) {
        if (start == endPlus)
            return;
        // Draws the description at 0.8 of the 18 sp base size.
        text.setSpan(new RelativeSizeSpan(0.8f), start, endPlus,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE | Spannable.SPAN_INTERMEDIATE);
    }

    /**
     * Thin wrappers over android.util.Log that share one tag, so this view's messages can be
     * filtered together.
     */
    private static void logDebug(String s) {
        Log.d("BkCataloguePageView", s);
    }

    private static void logInfo(String s) {
        Log.i("BkCataloguePageView", s);
    }

    private static void logError(String s) {
        Log.e("BkCataloguePageView", s);
    }

    private static void logWarning(String s) {
        Log.w("BkCataloguePageView", s);
    }

    private static void logVerbose(String s) {
        Log.v("BkCataloguePageView", s);
    }

}
