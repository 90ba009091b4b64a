/*
 * Builds a coloured toolbar strip that holds image and text buttons and attaches popup menus to
 * them. Buttons come from the buttonWith… helpers and are sized with layoutOfButton. AttachMenu
 * installs a click listener that calls ShowMenu. ShowMenu builds a PopupMenu from menu entries and
 * reports when it appears and is dismissed to the shared toolbar visibility state. The view
 * observes that same state from construction until stopObserving, and on each update
 * setToolbarColour recolours the background and every Colourable direct child.
 */
package com.zensanex.android;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Observable;

public class ToolbarBaseView extends RelativeLayout
  implements PopupMenu.OnDismissListener, ZensanexState.StoppableObserver {

  /**
   * Lets setToolbarColour recolour a child without knowing its concrete type; TightTextButton and
   * ToolbarImageButton implement it.
   */
  public interface Colourable {
    void setColour (int c);
    void setEnabled (boolean enabled);
    boolean isEnabled ();
    }

  public class TightTextButton extends Button implements Colourable {
    private Paint paint = new Paint ();
    TightTextButton (Context c) {
      super (c);
      }
    @Override public void setColour (int c) { setTextColor (c); }
    /**
     * Replaces the measured width with the label's drawn width, rounded up, so the button is
     * exactly as wide as its text and padding is not counted. The paint's text size is copied from
     * the button first, because a fresh Paint has its own size.
     */
    @Override protected void onMeasure (int w, int h) {
      super.onMeasure (w, h);
      CharSequence s = getText ();
      paint.setTextSize (getTextSize ());
      setMeasuredDimension
        ( (int) Math.ceil (paint.measureText
             (s, 0 /* start */, s.length () /* end */))
        , getMeasuredHeight ()
        );
      }
    }

  ToolbarBaseView (Context c) {
    super (c);
    this.context = c;
    super.setBackgroundColor (Color.rgb (204, 25, 0));
    super.setLayoutParams (new LayoutParams (LayoutParams.MATCH_PARENT,
                                             Utilities.metric (this, 2)));
    res = getResources ();
    // Registration starts here and lasts until stopObserving removes it.
    ZensanexState.state.toolbarVisibility.addObserver (this);
    }

 /**
  * Sets the colour of the toolbar (including all its buttons) to
  * correspond to the zensanex display settings.
  */

  void setToolbarColour () {
    boolean dark = ZensanexState.state.toolbarVisibility.isDark ();
    int background;
    int foreground;
    // In dark mode the colours are fixed grey on black; otherwise the background follows the saved
    // display settings, dimmed, with a fixed foreground.
    if (dark) {
      foreground = Color.LTGRAY;
      background = Color.BLACK;
      }
    else {
      ZensanexDisplaySettings d = 
                                 new ZensanexDisplaySettings ().loadFromPreferences (getContext ());
      int c = d.backgroundColour ();
      int red = Color.red (c);
      int green = Color.green (c);
      int blue = Color.blue (c);
      // Each channel is lowered by 32 and floored at 0; for example a saved background of rgb(200,
      // 100, 20) becomes rgb(168, 68, 0).
      background = Color.rgb (DimAndClamp(red), DimAndClamp(green), DimAndClamp (blue));
      foreground = Color.rgb (0xCC, 0x19, 0x00);
      }
    super.setBackgroundColor (background);
    // Only direct children that implement Colourable get the foreground colour; other children
    // keep their current colour.
    int n = getChildCount ();
    for (int i = 0; i < n; i += 1) {
      View ch = getChildAt (i);
      if (ch instanceof Colourable) ((Colourable) ch).setColour (foreground);
      }
    }

  ToolbarImageButton buttonWithImage (int id) {
    ToolbarImageButton b = new ToolbarImageButton (getContext ());
    InitButtonWithImage (b, id);
    return b;
    }

  ImageButton InitButtonWithImage (ImageButton b, int id) {
    b.setImageDrawable (res.getDrawable (id));
    // The opaque white filter lasts until setToolbarColour supplies the foreground. The fixed
    // 99-pixel size is not WRAP_CONTENT, so layoutOfButton later treats the button as fixed width.
    b.setBackgroundColor (Color.TRANSPARENT);
    b.setColorFilter (Color.argb (255, 255,255,255));
    b.setLayoutParams (new LayoutParams (99, 99));
    return b;
    }

  Button buttonWithText (String title) {
    return InitButtonWithText (new TightTextButton (getContext ()), title);
    }

  Button InitButtonWithText (Button b, String title) {
    b.setText (title);
    b.setTextColor (Color.WHITE);
    b.setBackgroundColor (Color.TRANSPARENT);
    b.setLayoutParams (new LayoutParams (LayoutParams.WRAP_CONTENT,
                                         99));
    b.setSingleLine ();
    b.setPadding (0, 0, 0, 0);
    b.setTextSize (TypedValue.COMPLEX_UNIT_PX, Utilities.metric (b, 6));
    return b;
    }

  /**
   * Builds fresh params from the view's current ones. A WRAP_CONTENT width, as set by
   * InitButtonWithText, is kept; any other width, such as 99 from InitButtonWithImage, becomes
   * metric 3. Height is always metric 4. The view must already have layout params, or l0 is null.
   */
  RelativeLayout.LayoutParams layoutOfButton (View v) {
    ViewGroup.LayoutParams l0 = v.getLayoutParams ();
    boolean wrapsContent = l0.width == LayoutParams.WRAP_CONTENT;
    return new RelativeLayout.LayoutParams
      ( wrapsContent ? LayoutParams.WRAP_CONTENT : Utilities.metric(v,3) 
      , Utilities.metric (v,4)
      );
    }


  /**
   * Item ids are the entries' itemCode values. The entry whose code equals chosenItemCode is drawn
   * in bold, and the default -1 bolds nothing unless an entry's code is -1.
   */
  static class MenuListAdaptor implements ListAdapter {
    MenuListAdaptor (Context c, Utilities.MenuEntry[] a) {
      context = c;
      menuEntries = a;
      }
    int chosenItemCode = -1;
    final Context context;
    final Utilities.MenuEntry[] menuEntries;
    @Override public boolean areAllItemsEnabled () { return true; }
    @Override public int getCount () { return menuEntries.length; }
    @Override public Object getItem (int index) { return menuEntries[index]; }
    @Override public long getItemId (int index) { return menuEntries[index].itemCode; }
    @Override public int getItemViewType (int position) { return 0; }
    @Override public View getView
                ( int index
                , View viewToReuse
                , ViewGroup parentToAttachTo
                ) {
      // Any TextView offered for reuse is recycled; this is valid because getViewTypeCount reports
      // a single view type.
      TextView standInTextView =
        viewToReuse instanceof TextView ? (TextView) viewToReuse
                                        : new TextView (context);
      SpannableString t = new SpannableString (menuEntries[index].longName);
      if (menuEntries[index].itemCode == chosenItemCode) {
        t.setSpan
                     ( new StyleSpan (Typeface.BOLD)
                     , 0 /* start */
                     , t.length () /* end */
                     , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                     );
        }
      standInTextView.setText (t, TextView.BufferType.SPANNABLE);
      standInTextView.setTextSize (TypedValue.COMPLEX_UNIT_SP, 18.0f);
      DisplayMetrics d = new DisplayMetrics ();
      android.view.WindowManager wm = (WindowManager) 
                             context.getSystemService (Context.WINDOW_SERVICE);
      wm.getDefaultDisplay ().getMetrics (d);
      // Padding scales with scaledDensity; at 2.0 it is 20 pixels on each side and 12 at top and
      // bottom.
      float density  = d.scaledDensity;
      int xm = (int) (10 * density);
      int ym = (int) (6 * density);
      standInTextView.setPadding (xm, ym, xm, ym);
      return standInTextView;
      }
    @Override public int getViewTypeCount () { return 1; }
    @Override public boolean hasStableIds () { return true; }
    @Override public boolean isEmpty () { return false; }
    @Override public boolean isEnabled (int index) { return true; }
    @Override public void registerDataSetObserver (DataSetObserver observer) { }
    @Override public void unregisterDataSetObserver (DataSetObserver observer) { }
    }

  interface MenuCommand {
    public void execute (int itemId);
    }

  void ShowMenu
         ( View anchor
         , Utilities.MenuEntry[] menuEntries
         , int chosenItemCode
         , final MenuCommand command
         ) {
    // Menu order follows the array index ix, not the item codes. With chosenItemCode -1 no item is
    // checkable; otherwise every item is checkable and only the matching code is checked.
    // menuAppeared pairs with menuDisappeared in onDismiss, since this view is the dismiss
    // listener.
    Context wrapper = getContext ();
    PopupMenu menu = new PopupMenu (wrapper, anchor);
    Menu contents = menu.getMenu ();
    int ix = 0;
    for (Utilities.MenuEntry m : menuEntries) {
      MenuItem item = contents.add (0 /* group */, m.itemCode, ix, m.longName);
      if (chosenItemCode != -1)
        item.setCheckable (true).setChecked (m.itemCode == chosenItemCode);
      ix += 1;
      }
    menu.setOnDismissListener (this);
    menu.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener () {
      @Override public boolean onMenuItemClick (MenuItem item) {
        // The command receives the entry's itemCode, because that was the id passed to add;
        // returning true marks the click as handled.
        command.execute (item.getItemId ());
        return true;
        }
      });
    ZensanexState.state.toolbarVisibility.menuAppeared ();
    menu.show ();
    }

  /**
   * Default source with no chosen item that passes entries through unchanged; either method can be
   * overridden.
   */
  static class ChosenItemSource {
    public int chosenItem () { return -1; }
    public Utilities.MenuEntry[] preprocess (Utilities.MenuEntry[] menuEntries) { return menuEntries; }
    }

  void AttachMenu
         ( final View button
         , final Utilities.MenuEntry[] menuEntries
         , final ChosenItemSource chosenItemSource
         , final MenuCommand command  
         ) {
    button.setOnClickListener
      ( new View.OnClickListener () {
          @Override public void onClick (View v) {
            // The entries and chosen item are fetched on every click, so changes in the source
            // after attachment are shown. A null source gives the entries as passed and no checked
            // item.
            ShowMenu (button, 
                      chosenItemSource != null 
                        ? chosenItemSource.preprocess (menuEntries) 
                        : menuEntries,
                      chosenItemSource != null 
                        ? chosenItemSource.chosenItem () 
                        : -1,
                      command
                      );
            }
          }
      );
    }

  @Override public void stopObserving () {
    // Undoes the addObserver made in the constructor.
    ZensanexState.state.toolbarVisibility.deleteObserver (this);
    }

  @Override public void onDismiss (PopupMenu menu) {
    ZensanexState.state.toolbarVisibility.menuDisappeared ();
    }

  @Override public void update (Observable o, Object arg) {
    // Only notifications from a ToolbarVisibility trigger recolouring, and arg is ignored.
    if (o instanceof ZensanexState.ToolbarVisibility)
      setToolbarColour ();
    }

  protected Context context;
  
  Resources res;

  private static int DimAndClamp(int color) {
      // Examples: 200 becomes 168, and any value up to 32 becomes 0, so 0 to 255 maps into 0 to
      // 223.
      return color > 32 ? color - 32 : 0;
      }
  }
