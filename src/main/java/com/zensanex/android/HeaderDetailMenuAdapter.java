/*
 * Feeds a list of grouped menu options with headers. entries holds the display text, items maps
 * each position to a (group, option) pair, count gives the number of options per group and
 * selected gives each group's chosen option. getView draws headers darker, highlights the chosen
 * option in groups of several options and adds a check mark to a single-option group that is
 * switched on. Text with '*' is split into a bold first line and a plain second line. Data-set
 * observers are never stored, so the list is never told that it has changed.
 */
package com.zensanex.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

class HeaderDetailMenuAdapter implements ListAdapter {

    static final boolean dummyFalse = false;

    private final Context ctx;
    private final int[] selected;
    private final int[] items;
    private final String[] entries;
    private final int[] count;

    private void logDebug(String msg) {
        Log.d("HeaderDetail", msg);
    }

    /**
     * Puts every entry in group 0 as option i, so 3 entries give [0,0, 0,1, 0,2].
     */
    public int[] DefaultMenuItems(int groups) {

        int[] result = new int[2 * groups];
        for (int i = 0; i < groups; i++) {
            result[2 * i] = 0;
            result[2 * i + 1] = i;
        }
        return result;
    }

    // items holds a (group, option) pair for each entry; option -1 marks a header
    HeaderDetailMenuAdapter(Context ctx, int[] count, int[] selected, int[] items, String[] entries) {

        this.ctx = ctx;
        this.selected = selected;
        this.entries = entries;
        // With items null, every entry is an option of group 0.
        this.items = items == null ? DefaultMenuItems(entries.length) : items;
        this.count = count;
    }

    /**
     * Positions out of range map to (0, 0) rather than throwing.
     */
    private int[] analysePosition(int position) {
        if (position < 0 || position >= entries.length)
            return new int[] { 0, 0 };

        return new int[] { items[2 * position], items[2 * position + 1] };
    }

    public int getCount() {
        return entries.length;
    }

    public Object getItem(int position) {
        return entries[position];
    }

    public long getItemId(int position) {
        int[] gi = analysePosition(position);
        // Packs the pair as 1000 × group + option: group 2, option 3 gives 2003, and the header of
        // group 2 gives 1999.
        return 1000 * gi[0] + gi[1];
    }

    public boolean hasStableIds() {
        return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        TextView tv;
        // A recycled TextView is reused and all of its styling is set again below.
        if (convertView instanceof TextView)
            tv = (TextView)convertView;
        else
            tv = new TextView(ctx);

        String entry = entries[position];
        int separator = entry.indexOf('*');

        String suffix = "";
        int[] analysed = analysePosition(position);
        int group = analysed[0];
        int option = analysed[1];
        boolean highlight;
        // A group with one option acts as an on/off switch: it is never highlighted, and option 0
        // gets a check mark when selected[group] is above 0.
        if (count[group] == 1) {
            highlight = false;
            if (option == 0) {
                if (selected[group] > 0)
                    suffix = " ✓";
            }
        }
        else
            highlight = (option == selected[group]);

        if (separator < 0)
            tv.setText(entries[position] + suffix);
        else {

            // "Title*Detail" becomes "Title\nDetail"; the text before '*' keeps its length, so the
            // bold span 0..separator covers exactly "Title".
            String s =
                    entry.substring(0, separator)
                    + "\n"
                    + entry.substring(separator + 1);
            SpannableStringBuilder t = new SpannableStringBuilder(s);
            t.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, separator, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(t, TextView.BufferType.SPANNABLE);
        }

        // Header rows are shorter, with smaller light text on a dark background.
        if (option == -1) {
            tv.setMinimumHeight(Utilities.devicePixels(tv, 24));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setBackgroundColor(0xFF3F3F3F);
            tv.setTextColor(0xFFDFDFDF);
        }
        else {
            tv.setMinimumHeight(Utilities.devicePixels(tv, 32));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // Highlighted options get a deeper blue than the others.
            tv.setBackgroundColor(highlight ? 0xFFBFDFFF : 0xFFDFEFFF);
            tv.setTextColor(0xFF000000);
        }

        tv.setEllipsize(TextUtils.TruncateAt.END);

        // Padding is applied after styling.
        Utilities.setPaddingScaled(tv, 10, 4);

        return tv;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public boolean isEmpty() {

        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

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
