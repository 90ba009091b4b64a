package com.zensanex.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

class HeaderDetailMenuAdapterOriginal implements ListAdapter {

  static final boolean dummyFalse = false;

  private void logDebug(String message) { Log.d("HeaderDetail", message); }

  // Default entries for the menu items.
  public int[] DefaultMenuItems(int n) {
    // Two slots per entry: even slots hold 0 and odd slots hold the entry's index, so n = 3 gives
    // {0,0, 0,1, 0,2}.
    int[] result = new int[2 * n];
    for (int i = 0; i < n; i++) {
      result[i * 2] = 0;
      result[i * 2 + 1] = i;
    }
    return result;
  }
  
  private final int[] count;       // The number of items in each group.
  private final int[] selected;    // The item which is chosen right now in each group.
  private final int[] items;       // Pairs of values, two per entry.
  private final String[] entries;  // The menu contents.
  
  // The Context can be used to manufacture our own views.
  private final Context ctx;
  
  // If the caller supplies null items, a default list with one pair per entry is used.
  HeaderDetailMenuAdapterOriginal(Context ctx, int[] count, int[] selected, int[] items, String[] entries) {
    this.ctx = ctx;
    this.selected = selected;
    this.entries = entries;
    this.items = items != null ? items : DefaultMenuItems(entries.length);
    this.count = count;
  }

  // Return {groupNumber, -1} for headers; {groupNumber, subscript} for ordinary items.
  private int[] analysePosition(int position) {
    // Each group takes count[i] item rows followed by one header row, so with count = {2, 3}
    // position 4 gives {1, 1}; a row at exactly count[i] of the remaining position gives a
    // subscript of -1 on the next pass, which getView treats as a header.
    for (int i = 0; i < count.length; i++) {
      if (position < count[i]) {
        return new int[]{i, position};
      }
      position -= (count[i] + 1); // skip the header, too.
    }
    // Positions past the last group fall back to {0, 0} and are drawn as item 0 of group 0.
    return new int[]{0, 0}; // which should never be reached.
  }

  /**
   * How many items are in the data set represented by this Adapter.
   */
  @Override
  public int getCount() {
    return entries.length;
  }

  @Override
  // Get the data item associated with the specified position in the data set.
  public Object getItem(int position) {
    return entries[position];
  }

  /**
   * Get the row id associated with the specified position in the list.
   */
  @Override
  public long getItemId(int position) {
    int[] position_and_type = analysePosition(position);
    // The group is scaled by 1000, so ids stay distinct only while subscripts stay below 1000.
    return 1000*position_and_type[0] + position_and_type[1];
  }


  /**
   * Get a View that displays the data at the specified position in the data set.
   * The TextView is re-used from convertView when possible.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      TextView t;
      if (convertView instanceof TextView) {
          t = (TextView) convertView;
      } else {
          t = new TextView(ctx);
      }
      // Set the text up, paying attention to bold tags.
      int asterisk = entries[position].indexOf('*');
      if (asterisk < 0) {
          t.setText(entries[position]);
      } else {
          String original = entries[position];
          String condensed = original.substring(0, asterisk) + "\n" + original.substring(asterisk+1);
          SpannableStringBuilder ssb = new SpannableStringBuilder(condensed);
          // The span ends at the asterisk index, which is also where the inserted newline sits, so
          // only the leading part is bold.
          ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, asterisk, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          t.setText(ssb, TextView.BufferType.SPANNABLE);
      }
      // Set the fonts up, paying attention to differences between headers and detail menu items.
      int[] position_and_type = analysePosition(position);
      // A subscript of -1 marks a header row, which is shorter, smaller, dark and not highlighted.
      if (position_and_type[1] == -1) {
          t.setMinimumHeight(Utilities.devicePixels(t, 24));
          t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
          t.setBackgroundColor(0xff3F3F3F);
          t.setTextColor(0xffDFDFDF);
      } else {
          t.setMinimumHeight(Utilities.devicePixels(t, 32));
          t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
          // The item matching the group's selected subscript gets the darker blue background.
          t.setBackgroundColor(position_and_type[1] == selected[position_and_type[0]] ? 0xffBFDFFF : 0xffDFEFFF);
          t.setTextColor(0xff000000);
      }
      t.setEllipsize(TextUtils.TruncateAt.END);
      Utilities.setPaddingScaled(t, 10, 4);
      return t;
  }

  /**
   * All the items in this adapter are enabled.
   */
  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  /**
   * Get the type of View that will be created by getView(int, View, ViewGroup)
   * for the specified item.
   */
  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  /**
   * Get the number of types of Views that will be returned by getView(int,
   * View, ViewGroup).
   */
  @Override
  public int getViewTypeCount() {
    return 1;
  }

  /**
   * Item ids are not stable.
   */
  @Override
  public boolean hasStableIds() {
    return false;
  }

  // Is the data empty.
  @Override
  public boolean isEmpty() {
    // Always reports non-empty, even when entries has no elements.
    return false;
  }

  /**
   * Tell the view to enable clicking, always.
   */
  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  /**
   * Observers are not supported.
   */
  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    ;
  }

  /**
   * Observers are not supported.
   */
  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    ;
  }

}
