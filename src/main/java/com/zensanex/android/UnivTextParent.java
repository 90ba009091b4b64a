/*
 * Lets a text page view reach the view that contains it: queries for the current page and the
 * visible area, child-to-parent coordinate conversion, and actions such as clicks, menus,
 * highlighting and dialogs that the page passes upward for the container to handle.
 */
package com.zensanex.android;

import android.app.DialogFragment;
import android.graphics.Rect;

public interface UnivTextParent {
    
    /*
     * Queries.
     */
    public int getCurrentPage();
    
    /**
     * Returns the visible area in the container's scrolled coordinates.
     */
    public Rect visiblePartOfChild();
    
    
    /*
     * Coordinate conversion.
     */

    public int convertChildToParentX(int x);
    public int convertChildToParentY(int y);

    /*
     * Parent-like actions.
     */

    public boolean singleClickToParent(float xFraction, boolean consumed);
    
    public void launchZensanexToParent();

    public void startMonthlySubscriptionToParent();

    public void askUserForRegistrationCodeToParent();
    
    public void openCopyMenuToParentW(int x, int y, int pageNumber);
    public void openCopyMenuToParentW(Rect selWide);

    public void openBlueArrowMenuToParentW(BlueMenuData blueMenuData, int xOffsetW,
            int yOffsetW, int pageNumber);
    public void tappedTip(int item, int tip);
    public void setHighlightedItemInParent(int itemId);

    public void presentDialogFragment(DialogFragment dialogFragment, String label);

}
