/*
 * Shows the book catalogue as a vertical page with a toolbar on top and a scrolling list of books
 * below it. The adapter reads the catalogue's identifiers once, and builds one styled text row per
 * identifier from that book's catalogue display parts. Tapping a row adds a BkDetailDlgFragment
 * for that identifier to the parent container and puts the transaction on the back stack. The page
 * observes two shared state observables from construction and asks the list to redraw its rows on
 * some updates. stopObserving must be called to detach it from both.
 */
package com.zensanex.android;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Observable;

public class BkCataloguePageView extends LinearLayout implements ZensanexState.StoppableObserver {

    final boolean showBottomDivider = false;
    boolean showCalendarName = false;

    public static final int MIN_YEAR = 1950;
    public static final int MAX_YEAR = 2199;

    /**
     * Runs when the ListView moves a row to its scrap heap, and passes the call on to catalogue
     * rows only.
     */
    private class RecycleListener implements AbsListView.RecyclerListener {
        @Override
        public void onMovedToScrapHeap(View view) {
            if (view instanceof BkCatalogueItemView) {
                BkCatalogueItemView itemView = (BkCatalogueItemView) view;
                itemView.prepareToBeRecycled();
            }
        }
    }

    private RecycleListener recycleListener = new RecycleListener();

    /**
     * Serves rows from the identifiers array read from Books.catalogue() when the adapter is
     * built, so count, emptiness and row ids all follow that array's length. getItem returns null,
     * so callers work from the position.
     */
    private class BkCatalogueListAdapter implements ListAdapter {
        String[] identifiers;
        DataSetObservable observable;
        public BkCatalogueListAdapter() {
            super();
            identifiers = Books.catalogue();
            this.observable = new DataSetObservable();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            observable.registerObserver(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            observable.unregisterObserver(dataSetObserver);
        }

        /**
         * Tells every registered observer (the ListView) that the data changed, so it asks getView
         * for its visible rows again and their text is rebuilt from each Book. The identifiers
         * array is not read again, so the number of rows stays the same.
         */
        public void notifyChanged() {
            observable.notifyChanged();
        }

        @Override
        public int getCount() {
            return identifiers.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // A row's id is simply its position; hasStableIds reports false, so ids are not tied
            // to particular books.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new row view on each call, and its text is built in the constructor;
            // convertView is not used.
            return BkCatalogueItemView.viewForBook(getContext(), identifiers[position]);
        }

        @Override
        public int getItemViewType(int position) {
            // There is one view type, 0, which stays below getViewTypeCount's 1 as the ListView
            // requires.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return identifiers.length == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Initialised before the constructor body runs, so the catalogue is read when the page is
     * built.
     */
    BkCatalogueListAdapter adapter = new BkCatalogueListAdapter();

    public BkCatalogueToolbarView toolbarView;
    private ListView listView;
    private final FragmentManager fragmentManager;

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

    public BkCataloguePageView(Context context, FragmentManager fragmentManager) {
        super(context);
        // Both registrations keep this page referenced by the shared state until stopObserving
        // removes them.
        ZensanexState.state.bookContentUpdate.addObserver(this);
        ZensanexState.state.bookStatuses.addObserver(this);

        this.fragmentManager = fragmentManager;
        logInfo("BkCataloguePageView()");

        toolbarView = new BkCatalogueToolbarView(context, fragmentManager);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // The toolbar is added first, so it sits on top. SHOW_DIVIDER_MIDDLE draws the blue
        // divider only between the toolbar and the list, not around them.
        setOrientation(LinearLayout.VERTICAL);
        setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(new ColorDrawable(0xFF0000FF));
        setBackgroundColor(0xFFF3F3F3);
        addView(toolbarView);

        listView = new ListView(context, null, android.R.style.Theme_Holo);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new ClickListener());
        listView.setRecyclerListener(recycleListener);
        listView.setDivider(new ColorDrawable(0xFF3F3F3F));
        listView.setDividerHeight(1);

        // Height WRAP_CONTENT with weight 1.0 lets the list take all the height left below the
        // toolbar.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    }


    class ClickListener implements AdapterView.OnItemClickListener {

        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is one of the rows shown, so it is looked up in the adapter's snapshot
            // of the catalogue. A position outside it is dropped.
            String[] catalogue = adapter.identifiers;
            // A position outside the snapshot returns before any fragment transaction starts.
            if (position < 0 || position >= catalogue.length) {
                return;
            }
            String identifier = catalogue[position];
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            BkDetailDlgFragment frag = new BkDetailDlgFragment();
            Bundle args = new Bundle();
            args.putString("Identifier", identifier);
            frag.setArguments(args);
            fragmentTransaction.addToBackStack("Book Details");
            // The detail fragment goes into the container whose id is this page's parent's id. The
            // parent must be a ViewGroup whose id the fragment manager can find, or the add fails.
            // Because of addToBackStack, popping the back stack removes the detail fragment again.
            fragmentTransaction.add(((ViewGroup) getParent()).getId(), frag, null);
            fragmentTransaction.commit();
            logDebug("Committed fragment");
        }
    }

    @Override
    public void update(Observable observable, Object object) {
        // Only these two notification types trigger a redraw; any other object is ignored.
        if ((object instanceof ZensanexState.BookContentUpdate) || (object instanceof ZensanexState.StringSettingCausingRedisplayInPlace)) {
            adapter.notifyChanged();
        }
    }

    @Override
    public void stopObserving() {
        ZensanexState.state.bookContentUpdate.deleteObserver(this);
        ZensanexState.state.bookStatuses.deleteObserver(this);
    }

    static class BkCatalogueItemView extends TextView {

        static final int BOOK = 0;
        static final int NUMBER_OF_TYPES = 1; // { BOOK=0 } + 1

        /** Tag the type of this view */
        int type() {
            // Every item view reports BOOK, the only type counted in NUMBER_OF_TYPES.
            return BOOK;
        }

        /** Create the appropriate type of view for the body of the record.  Just one type for now */
        static BkCatalogueItemView viewForBook(Context context, String identifier) {
            return new BkCatalogueItemView(context, identifier);
        }

        String identifier;

        /**
         * The identifier must be assigned before setMetrics, because setMetrics ends by calling
         * buildText, which reads it.
         */
        private BkCatalogueItemView(Context context, String identifier) {
            super(context);

            this.identifier = identifier;

            setTextColor(0xFF000000);
            setBackgroundColor(0xFFF3F3F3);

            setMetrics();
        }

        /**
         * Replaces the book and rebuilds the row text straight away.
         */
        final void setBookIdentifier(String identifier) {
            this.identifier = identifier;
            buildText();
        }

        void prepareToBeRecycled() {

        }

        void buildText() {
            // Needs at least five parts: 0 title, 1 author, 2 price, 3 instalments, 4 progress.
            // Example: parts {"T","A","","2 of 5",""} gives "T\nA\n2 of 5". The title span is
            // 0..2, the author span is 2..4, the price is skipped because it is empty, the
            // instalments span is 4..10, and progress is skipped. A price appears only when
            // instalments are also present.
            String[] parts = new Book(identifier).catalogueDisplay();
            SpannableStringBuilder text = new SpannableStringBuilder();
            int before = text.length();
            text.append(parts[0]).append("\n");
            markTitle(text, before, text.length());
            before = text.length();
            text.append(parts[1]).append("\n");
            markAuthor(text, before, text.length());
            if (!parts[3].isEmpty()) {   // If there are instalments ... [2] will contain price
                if (!parts[2].isEmpty()) {
                    before = text.length();
                    text.append(parts[2]).append(" ");
                    markPrice(text, before, text.length());
                }
                before = text.length();
                text.append(parts[3]);
                // The newline goes inside the instalments range only when a progress line follows,
                // so the text never ends with a newline.
                if (!parts[4].isEmpty()) {   // If there's a progress array
                    text.append("\n");
                }
                markInstalments(text, before, text.length());
            }
            if (!parts[4].isEmpty()) {    // If there's a progress array
                before = text.length();
                text.append(parts[4]);
                markReadingProgress(text, before, text.length());
            }
            setText(text, TextView.BufferType.SPANNABLE);
        }

        private void markTitle(SpannableStringBuilder text, int start, int finish) {
            // An empty range gets no span, and SPAN_EXCLUSIVE_EXCLUSIVE keeps each span from
            // growing over text appended after it.
            if (start == finish) {
                return;
            }
            text.setSpan(new StyleSpan(Typeface.BOLD), start, finish, Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        private void markAuthor(SpannableStringBuilder text, int start, int finish) {

        }

        /**
         * Shows the price in bold at 80% of the row's text size.
         */
        private void markPrice(SpannableStringBuilder text, int start, int finish) {
            if (start == finish) {
                return;
            }
            text.setSpan(new StyleSpan(Typeface.BOLD), start, finish, Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(0.8f), start, finish, Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        private void markInstalments(SpannableStringBuilder text, int start, int finish) {
            if (start == finish) {
                return;
            }
            text.setSpan(new RelativeSizeSpan(0.8f), start, finish, Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Shows reading progress in red at 80% size.
         */
        private void markReadingProgress(SpannableStringBuilder text, int start, int finish) {
            if (start == finish) {
                return;
            }
            text.setSpan(new ForegroundColorSpan(Color.RED), start, finish, Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(0.8f), start, finish, Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        protected void setMetrics() {
            // Sets padding through Utilities, then an 18sp text size, before the text is built.
            Utilities.setPaddingScaled(this,10, 6);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            buildText();
        }
    }
}
