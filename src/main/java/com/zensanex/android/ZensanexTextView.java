/*
 * A text widget made of one view per layout item. It lays those item views out, draws them through
 * one shared drawing context, turns touches into a selected text range, and places a copy menu for
 * that range. onMeasure takes the height from UnivLayout. onLayout moves the old item views into a
 * reserve and rebuilds the list by item type, reusing views where it can, then places each one and
 * the overlay range view. Long presses and handle drags write ZensanexState.state.selectedRange,
 * and this view observes it to redraw the selection rectangles. One counter shared by scrolling,
 * paging and page-activity events decides when the copy menu may show. setDisplaySettings must run
 * before measuring, layout or drawing, because those steps use drawingContext without a null
 * check.
 */
package com.zensanex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import java.util.Observable;
import java.util.Observer;

public class ZensanexTextView extends ViewGroup implements Observer, Utilities.AddDuringLayout {
    /**
     * Holds the item views of the previous layout so onLayout can reuse them. It is filled just
     * before the views are rebuilt and cleared right after.
     */
    private ViewReserve viewReserve = new ViewReserve();
    /**
     * Null until setDisplaySettings runs. It is replaced, not changed in place, whenever the
     * settings differ.
     */
    private ZensanexDrawingContext drawingContext;
    /**
     * When true, onLayout passes the laid-out height to UnivLayout as pageHeight and onMeasure
     * adds no extra border. When false, pageHeight stays 0.
     */
    private final boolean pageMode;
    /**
     * Text width, which is the measured width minus the margin on both sides. For example, 1080
     * with a margin of 24 gives 1032. While it is 0, onNewSelectedRange shows no selection
     * rectangles.
     */
    private float overallWidth;
    private int pageHeight;
    private UnivTextRangeView textRangeView;  // overlaid view for selected range
    /**
     * Each of these three flags adds at most one to copyMenuSuppressionCount. Its set and clear
     * paths test the flag first, so the count stays balanced.
     */
    private boolean suppressCopyMenuBecauseScrolling = false;
    private boolean suppressCopyMenuBecausePaging = false;
    private boolean suppressCopyMenuBecauseNotCurrentPage = false;
    /**
     * Number of active reasons for hiding the copy menu. The menu is hidden on the move from 0 to
     * 1 and shown again on the move back to 0.
     */
    int copyMenuSuppressionCount = 0;
    public boolean nodraw;
    private static boolean logMeasure;
    int pageWidth;  // set in onLayout, from layout width minus margin each side
    int highlightedItem = -1;
    /**
     * -1 means no item owns the touch and a value of 0 or more is the owning item's index. -2
     * blocks long presses on every item until an up or cancel resets it to -1.
     */
    int longTouchIndex = -1;  // set to -2 to ignore until Up and Down
    private static boolean invisibleOutsideRange = true;
    /**
     * Runs the two-second long-press check and the posted width-change redraw on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper()); // for delayed long presses and redraws

    /**
     * Because this is false, UnivItemView's touch listener does its own per-item tracking before
     * it passes events to the gesture detector.
     */
    final private static boolean INTERCEPT_AT_TEXTVIEW_LEVEL = false;
    final private static boolean INTERCEPT_AT_ITEMVIEW_LEVEL = true;

    private void logDebug(String message) { Log.d("UnivTextView", message); }
    private void logInfo(String message) { Log.i("UnivTextView", message); }
    private void logWarning(String message) { Log.w("UnivTextView", message); }
    private void logVerbose(String message) { Log.v("UnivTextView", message); }
    private static void logError(String message) { Log.e("UnivTextView", message); }

    final static boolean dummyFalse = false;

    /**
     * Receives clicks, menu requests and tip taps, and supplies the visible rectangle that the
     * overlay and visibility checks depend on.
     */
    final UnivTextParent parental;

    /**
     * The overlay range view is added first and later raised with bringChildToFront in every
     * layout, so it stays above the item views added after it.
     */
    public ZensanexTextView(Context context, UnivTextParent parental, boolean pageMode) {
        super(context);

        this.parental = parental;
        this.pageMode = pageMode;
        // Placeholder background. setDisplaySettings replaces it with the settings' colour.
        super.setBackgroundColor(Color.rgb(64,128,0));
        super.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Overlay view for selected range:

        textRangeView = new UnivTextRangeView(context, this);
        addView(textRangeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Ends the hiding that onScrollChange started. The flag check makes extra calls harmless.
     */
    public void onScrollEnded() {
        if (suppressCopyMenuBecauseScrolling) {
            suppressCopyMenuBecauseScrolling = false;
            unsuppressCopyMenu();
        }
    }

    public void onPagingEnded() {
        if (suppressCopyMenuBecausePaging) {
            suppressCopyMenuBecausePaging = false;
            unsuppressCopyMenu();
        }
    }

    /**
     * Changes the count only when the page's interest status really changes, so calling it again
     * with the same value does nothing.
     */
    public void onActivePageChanged(boolean isInteresting) {
        if (isInteresting && suppressCopyMenuBecauseNotCurrentPage) {
            suppressCopyMenuBecauseNotCurrentPage = false;
            unsuppressCopyMenu();
        }
        if (!isInteresting && !suppressCopyMenuBecauseNotCurrentPage) {
            suppressCopyMenuBecauseNotCurrentPage = true;
            suppressCopyMenu();
        }
    }

    /**
     * Hides the menu once per paging run. onPagingEnded undoes this.
     */
    public void onPaging() {
        if (!suppressCopyMenuBecausePaging) {
            suppressCopyMenuBecausePaging = true;
            suppressCopyMenu();
        }
    }

    /**
     * The argument t is not read. The overlay is placed from the parent's visible rectangle
     * instead, inset by the margin on each side, and also gets the scroll offset. The first scroll
     * event hides the menu until onScrollEnded.
     */
    public void onScrollChange(int t) {

        // When our visible part changes, move our overlay range view:

        Rect r = getRectVisibleInScrollView();
        final int L = r.left;
        final int T = r.top;
        final int R = r.right;
        final int B = r.bottom;
        final int permanentMargin = ZensanexState.state.extraMarginWidth();
        textRangeView.layout(L + permanentMargin, T, R - permanentMargin, B, getScrollY());

        if (!suppressCopyMenuBecauseScrolling) {
            suppressCopyMenuBecauseScrolling = true;
            suppressCopyMenu();
        }

    }

    /**
     * 0.5 reports the click as half-way across the width, the same fraction an item tap computes
     * at the centre.
     */
    void onClick() {
        logDebug("TextView onClick");
        parental.singleClickToParent(0.5f, false);
    }

    /**
     * For example, p = 10, top 0, bottom 500 and pageHeight 0 give "(10 .0. 510)".
     */
    public String reportTopAndBottom(int p) {
        return "(" + (getTop() + p) + " ." + pageHeight + ". " + (getBottom() + p) + ")";
    }


    Rect getRectVisibleInScrollView() {
        return parental.visiblePartOfChild();
    }

    /**
     * If the settings are equal, nothing happens. If only non-metric values differ, the item views
     * are redrawn with a new context but no new layout is requested. If metrics differ, a layout
     * is requested as well.
     */
    public void setDisplaySettings(ZensanexDisplaySettings displaySettings) {
        ZensanexDisplaySettings oldSettings = null;
        if (drawingContext != null) oldSettings = drawingContext.getDisplaySettings();
        if (oldSettings == null || !oldSettings.equals(displaySettings)) {
            if (oldSettings == null || !oldSettings.metricsEqual(displaySettings))
                requestLayout();
            drawingContext = new ZensanexDrawingContext(displaySettings);
            logDebug("setDisplaySettings : create new drawing context");
            // This view's own invalidate is swallowed, so the item views are redrawn one by one.
            for (int i = 0; i < views.length; i++) invalidateItem(i);
            super.setBackgroundColor(displaySettings.backgroundColour());
        }
    }

    @Override
    public void invalidate() {
        // Deliberately ignored.
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldwidth, int oldheight) {}

    /**
     * Asks for a new measure and layout, which rebuilds every item view in onLayout.
     */
    public void rebuild() {
        logDebug("Rebuild");
        requestLayout();
        postInvalidate();
    }

    /**
     * For example, an AT_MOST spec of 300 gives "<=300" and an UNSPECIFIED spec gives "*".
     */
    public static String ModeAsString(int spec) {
        switch (View.MeasureSpec.getMode(spec)) {
            case View.MeasureSpec.EXACTLY:
                return "=" + View.MeasureSpec.getSize(spec);
            case View.MeasureSpec.AT_MOST:
                return "<=" + View.MeasureSpec.getSize(spec);
            case View.MeasureSpec.UNSPECIFIED:
                return "*";
        }
        return "???";
    }

    /**
     * Width comes from the spec, or is 480 when the spec is UNSPECIFIED. The content height is
     * computed only for an UNSPECIFIED height, with pageHeight 0. Otherwise the ViewGroup default
     * measuring is used.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        // This is apparently a measure (pass 1), followed by a layout (pass 2).

        final int permanentMargin = ZensanexState.state.extraMarginWidth();

        int width;
        int wmode = View.MeasureSpec.getMode(widthSpec);
        if (wmode != View.MeasureSpec.AT_MOST && wmode != View.MeasureSpec.EXACTLY) {
            width = 480;
        }
        else {
            width = View.MeasureSpec.getSize(widthSpec);
        }
        int textWidth = width - permanentMargin * 2;
        // Compared before overallWidth is overwritten, so this is true only when the text width
        // really changed.
        boolean changed = overallWidth != textWidth;
        overallWidth = textWidth;

        int height;
        int hmode = View.MeasureSpec.getMode(heightSpec);
        if (hmode != View.MeasureSpec.AT_MOST && hmode != View.MeasureSpec.EXACTLY) {
            height = UnivLayout.layout.heights(drawingContext.getDisplaySettings(), textWidth, 0).overallHeight();
            logDebug("Overall height = " + height + ".");
            if (!pageMode) {
                // Extra border added in scroll mode only.
                height += Utilities.metric(this, 2);  // extra border
            }
            setMeasuredDimension(width, height);
            // Posted, not run now, so the selection rectangles are recomputed after this measure
            // pass returns.
            if (changed) scheduleReportWidthChange();
        } else {
            super.onMeasure(widthSpec, heightSpec);
            if (changed) scheduleReportWidthChange();
        }
    }

    /**
     * Redraws the selection rectangles from the current range and, if the menu is not suppressed,
     * shows the copy menu again.
     */
    private void scheduleReportWidthChange() {
        handler.post(new Runnable() { @Override public void run() {
            redrawSelectedRectangles();
        } });
    }

    /**
     * Returns false if the item index is out of range or its view is missing. The overlap test
     * uses strict inequalities, so an item whose edge only touches the visible area does not
     * count.
     */
    public boolean marianAnthemVisible() {

        // Item view (not text view) must be partly visible on scroll area.
        final int itemIndex = UnivAudio.itemForMarianAnthem();
        if (itemIndex >= 0 && itemIndex < views.length) {
            View itemView = views[itemIndex].getView();
            if (itemView == null) return false;
            final int left = itemView.getLeft();
            final int top = itemView.getTop();
            final int right = itemView.getRight();
            final int bottom = itemView.getBottom();
            Rect rectVisible = getRectVisibleInScrollView();
            if (top < rectVisible.bottom && left < rectVisible.right && bottom > rectVisible.top && right > rectVisible.left)
                return true;
        }
        return false;
    }

    /**
     * Shared contract for the item views that setUpViewsWithTypes builds. setIndex is always
     * called before setUpSubviews, and copyToReserve hands the view, plus any child views, back
     * for reuse.
     */
    interface ItemViewInterface {
        void copyToReserve(ViewReserve viewReserve);
        View getView();
        void setIndex(int ivIndex,int ivIndexSub);
        void setUpSubviews();
    }

    /**
     * Top-level item views. Entry j matches item type j and heights.rect(j) from UnivLayout.
     */
    ItemViewInterface[] views = {};

    /**
     * Uses INVISIBLE rather than GONE, so hidden items keep their layout positions. Only onLayout
     * asks for visible items to be redrawn.
     */
    private void updateViewVisibility(boolean invalidateVisible) {
        Rect rectVisible = getRectVisibleInScrollView();
        int n = views.length;

        for (int j = 0; j < n; ++j) {
            View itemView = views[j].getView();
            if (itemView == null) continue;
            final int L = itemView.getLeft();
            final int T = itemView.getTop();
            final int R = itemView.getRight();
            final int B = itemView.getBottom();
            // Strict overlap. For example, an item with bottom 100 against a visible top of 100
            // stays invisible.
            boolean overlap = T < rectVisible.bottom && L < rectVisible.right
                    && B > rectVisible.top && R > rectVisible.left;
            itemView.setVisibility(overlap?View.VISIBLE:View.INVISIBLE);
            if (overlap && invalidateVisible) itemView.postInvalidate();
        }
    }

    /**
     * Redraws both the old and new item. An old value of -1 is fine because invalidateItem ignores
     * indices out of range.
     */
    public void setHighlightedItemInChild(int which) {
        int old = highlightedItem;
        if (which != old) {
            highlightedItem = which;
            invalidateItem(old);
            invalidateItem(which);
        }
    }

    void invalidateItem(int which) {
        int n = views.length;
        if (which >= 0 && which < n) {
            View itemView = views[which].getView();
            if (itemView != null) itemView.postInvalidate();
        }
    }

    /**
     * Passing true to addViewInLayout stops the add from requesting another layout, which matters
     * when views are added from inside onLayout.
     */
    void addViewToLayout(View v, Rect where) {
        int width = where.width();
        int height = where.height();
        addViewInLayout(v, -1, new ViewGroup.LayoutParams(width,height), true);
    }

    @Override
    public void addViewDuringLayout(View v) {
        // Size 0×0 because every item is placed later with an explicit layout() call.
        addViewInLayout(v, -1, new ViewGroup.LayoutParams(0,0), true);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        // This is a pass 2, following a pass 1 that probably just told us the height.
        // Space has been allocated; now we have to break up the space and get subviews
        // to lay out their content.

        final int permanentMargin = ZensanexState.state.extraMarginWidth();
        // The width left for text between the two margins.
        pageWidth = r - l - permanentMargin * 2;
        pageHeight = pageMode?(b - t):0;
        if (pageHeight != 0) logVerbose("pageHeight = " + pageHeight);

        // Returns one rectangle per item for this width and page height.
        UnivLayout.Heights heights = UnivLayout.layout.heights(drawingContext.getDisplaySettings(), pageWidth, pageHeight);
        int count = heights.count();

        // Recycle the old views and set up new ones:

        copyViewsToReserve(views);
        // Order matters here. The reserve must be filled before setUpViewsWithTypes takes views
        // from it, and clearing it afterwards means only views from this layout remain for the
        // next one.
        views = setUpViewsWithTypes(this, -1);
        viewReserve.clear();

        // heights.count() and views.length can differ. Rectangles without a view are skipped, and
        // views beyond count are not placed.
        for (int j=0; j<count; ++j) {
            if (j < views.length) {
                View itemView = views[j].getView();
                if (itemView == null) continue;
                Rect rect = heights.rect(j);
                final int bottom = rect.bottom;
                // Only the horizontal position is shifted by the margin. For example, rect.left 0
                // with a margin of 24 places the item at 24.
                itemView.layout(rect.left + permanentMargin, rect.top, rect.right + permanentMargin, bottom);
                if (!invisibleOutsideRange) itemView.postInvalidate();
            }
        }

        if (invisibleOutsideRange) updateViewVisibility(true);

        // Make sure overlay view is on top:

        bringChildToFront(textRangeView);
        final Rect rectVisible = getRectVisibleInScrollView();
        final int R = rectVisible.right;
        final int T = rectVisible.top;
        final int L = rectVisible.left;
        final int B = rectVisible.bottom;
        // The overlay covers only the visible part, not the whole content height, and is told the
        // scroll offset to match.
        textRangeView.layout(L + permanentMargin, T, R - permanentMargin, B, getScrollY());
    }

    public void setVisibleThroughScroll(Rect rect) {
        // Updates visibility from the parent's current visible rectangle without redrawing items,
        // as scroll updates only need visibility changes.
        if (invisibleOutsideRange) updateViewVisibility(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text view itself only paints the background. The text is drawn by the item views.
        drawingContext.setCanvas(canvas, 0, 0);
        drawingContext.eraseCanvas();
        drawingContext.unsetCanvas();
    }

    @Override
    public ViewGroup asViewGroup() {
        return this;
    }

    @Override
    public int getImportantForAccessibility() {
        return IMPORTANT_FOR_ACCESSIBILITY_YES;
    }

    /**
     * Leaf item view. It draws one item through Univ and tracks its own touches, so that only one
     * item at a time owns a long press.
     */
    class UnivItemView extends View implements ItemViewInterface {
        /**
         * lastDown holds the down time of the current press. It is set back to 0 when the finger
         * lifts or moves beyond the slop, which cancels the pending very long press.
         */
        float touchSlop, lastX, lastY;
        long lastDown;

        @Override
        public void copyToReserve(ViewReserve viewReserve) {
            viewReserve.add(this);
        }

        ZensanexTextView myParent;

        UnivItemView(ZensanexTextView myParent) {
            super(myParent.getContext());
            this.myParent = myParent;
            this.touchSlop = ViewConfiguration.get(myParent.getContext()).
                    getScaledTouchSlop();
            this.index = -1;
            this.subindex = -1;
            super.setBackgroundColor(Color.rgb(0,128,255));
            final UnivItemView myself = this;
            // Handles taps and standard long presses. Returning true from onDown is what lets the
            // detector see the rest of the gesture.
            GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                // This is called at the end of a single tap, if it's determined to not be part of a double tap.
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    onSingleClick(e.getX(),e.getY());
                    // After a confirmed tap, the parent is told to clear any highlighted item.
                    parental.setHighlightedItemInParent(-1);
                    return true;
                }
                @Override
                public void onLongPress(MotionEvent e) {
                    // The detector's standard long press is reported as not very long.
                    onLongishClick(e.getX(),e.getY(),false);
                }
                // Claim the down event so the rest of the gesture follows:
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }
            } );

            super.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The scale detector sees every event first. Its result is only logged and
                    // does not stop handling here.
                    if (MainActivity.scaleGestureDetector != null) {
                        boolean tempResult = MainActivity.scaleGestureDetector.onTouchEvent(event);
                        ZensanexTextView.this.logDebug("MainActivity.scaleGestureDetector(" +
                                MotionEvent.actionToString(event.getAction()) + ") = " +
                                tempResult + ".");
                    }
                    if (INTERCEPT_AT_TEXTVIEW_LEVEL) return gestureDetector.onTouchEvent(event);

                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // An item may take the gesture only when no item owns it or it already
                            // owns it.
                            if (longTouchIndex == index || longTouchIndex == -1) {
                                longTouchIndex = index;
                                logInfo("Index " + index + ": ACTION_DOWN.");
                                lastX = event.getX();
                                lastY = event.getY();
                                lastDown = event.getDownTime();
                                // This down time is kept so the delayed check can tell whether
                                // this same press is still held.
                                final long lastDownOfLongPress = lastDown;
                                // Treat a touch held for two seconds without moving as a very long press:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stale if the finger lifted or moved (lastDown became 0)
                                        // or a new press started.
                                        if (myself.lastDown != lastDownOfLongPress) return;
                                        myself.onLongishClick(lastX, lastY, true);
                                    }
                                },2000);
                            } else {
                                // This stops the delayed calls above from working:
                                logDebug("Index " + index + ": ignoring ACTION_DOWN because " + longTouchIndex + " is active.");
                                // Marks the gesture as contested so that no item acts on a long
                                // press until an up or cancel arrives.
                                longTouchIndex = -2;
                                return false;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Any item can clear an unowned or contested state, and that sets it
                            // back to -1.
                            if (longTouchIndex == index || longTouchIndex < 0) {
                                longTouchIndex = -1;
                                logInfo("Index " + index + ": ACTION_UP.");
                                lastDown = 0;
                            } else {
                                logDebug("Index " + index + ": ignoring ACTION_UP because " + longTouchIndex + " is active.");
                                return false;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Do this only for the view that has real touches.
                            if (longTouchIndex != index) {
                                logDebug("Index " + index + ": ignoring ACTION_MOVE because " + longTouchIndex + " is active.");
                                return false;
                            }

                            if (lastDown != 0) {
                                double dx = event.getX() - lastX;
                                double dy = event.getY() - lastY;
                                double d2 = dx * dx + dy * dy;
                                // Compares squared distances to avoid a square root. For example,
                                // with slop 16 the limit is 256, so dx 10 and dy 13 give 269 and
                                // cancel the very long press.
                                if (d2 > touchSlop * touchSlop) lastDown = 0;
                            }
                            break;
                    }
                    // Only events not rejected above reach the gesture detector.
                    return gestureDetector.onTouchEvent(event);
                }
            } ) ;
        }
        int index;
        int subindex;

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);

            // Hide items that are only an ellipsis:
            String contentDescription = Univ.plainText(index, true);
            // An item whose plain text is only an ellipsis is hidden from accessibility. Other
            // items get their text as the description and are clickable unless Univ.which returns
            // -1000.
            if (contentDescription.equals("\r\n\u2026\r\n\r\n"))
                info.setVisibleToUser(false);
            else {
                info.setContentDescription(contentDescription);
                info.setClickable(Univ.which(index) != -1000);
            }
        }

        /**
         * Tries three outcomes in order. A tappable tip goes to the parent. An item with an image
         * cookie (neither -1000 nor -1) opens the blue arrow menu, when the touch passes the
         * menu-button test or touch exploration is on. Anything else reports the horizontal
         * fraction to the parent.
         */
        void onSingleClick(float x, float y) {
            final ZensanexTextView me = ZensanexTextView.this;
            final int[] location = new int[2];
            getLocationInWindow(location);
            // Window coordinates, used to place the blue arrow menu and to compute the click
            // fraction.
            final int focusX = location[0] + (int) x;
            final int focusY = location[1] + (int) y;
            int tipIndex = Univ.whichTip(index);
            if (tipIndex >= 0 && Univ.isTipTappable(tipIndex)) {
                me.parental.tappedTip(index, tipIndex);
                return;
            }
            Rect contentRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
            // Convert to parent coordinates:
            x += contentRect.left;
            y += contentRect.top;
            me.drawingContext.menuButtonRectangleInRect(contentRect);
            int px = (int)x, py = (int)y;
            if (contentRect.contains(px, py) || ZensanexState.state.isTouchExplorationActive()) {
                final int imageCookie = Univ.which(this.index);
                if (imageCookie != -1000 && imageCookie != -1) {
                    me.parental.convertChildToParentY(py);
                    me.parental.convertChildToParentX(px);
                    TextBlueMenuData d = new TextBlueMenuData(imageCookie);
                    parental.openBlueArrowMenuToParentW(d, focusX, focusY, 0);
                    return;
                }
            }
            me.getLocationInWindow(location);
            int left = location[0];
            int width = me.getWidth();
            // For example, focusX 540 with left 0 and width 1080 gives 0.5.
            float p = (float) (focusX - left) / width;
            parental.singleClickToParent(p, false);
        }
        void onLongClick(MotionEvent e) {
            logDebug("ItemView: LongClick " + e.getX() + "+" + getLeft() + "=" + (e.getX() + getLeft()) +
                    ", " + e.getY() + "+" + getTop() + "=" + (e.getY() + getTop()));
            // Turns item-local coordinates into text-view coordinates, as onLongPress expects.
            onLongPress(e.getX() + getLeft(), e.getY() + getTop(), false);
        }
        void onLongishClick(float x,float y, boolean veryLong) {
            // Ignored while another item owns the gesture or while it is contested (-2).
            if (longTouchIndex != index && longTouchIndex != -1) {
                logDebug("Item " + index + " longish click ignored.");
                return;
            }
            logDebug("ItemView: " + (veryLong?"VeryLongClick":"LongClick") + " " + x + "+" + getLeft() + "=" + (x + getLeft()) +
                    ", " + y + "+" + getTop() + "=" + (y + getTop()));
            onLongPress(x + getLeft(), y + getTop(), veryLong);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            int top = getTop();
            // Passes the item's top within the text view and the page height to the shared
            // context, which is then reused by every item's draw.
            drawingContext.setCanvas(canvas, top, pageHeight);
            drawingContext.eraseCanvas();
            Univ.drawItemInWidth(index, subindex, drawingContext,
                    (int) overallWidth, pageHeight,
                    index == highlightedItem);
            drawingContext.unsetCanvas();
            // Bit 2 of the log flags asks for the log string to be refreshed after each item draw.
            if ((Univ.getLogToString() & 2) != 0)
                ZensanexState.state.updateLogStringFromC();
        }
        @Override
        public void setIndex(int ivIndex, int ivIndexSub) {
            // Without a parent index, the subindex becomes the index:
            if (ivIndex == -1) {
                // For example, (-1, 3) becomes index 3 and subindex -1, while (5, 2) stays index 5
                // and subindex 2.
                ivIndex = ivIndexSub;
                ivIndexSub = -1;
            }
            index = ivIndex;
            subindex = ivIndexSub;
        }

        @Override
        public void setUpSubviews() {}
        @Override public View getView() { return this; }

        /**
         * Has no children, so there is nothing to lay out.
         */
        @Override
        @SuppressWarnings("all")
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        }
    }

    /**
     * Container for one item that has nested items. Its children are placed only by setUpSubviews,
     * and the empty onLayout keeps LinearLayout from moving them.
     */
    class UnivContainerItemView extends LinearLayout implements ItemViewInterface, Utilities.AddDuringLayout {
        @Override
        public void copyToReserve(ViewReserve viewReserve) {
            viewReserve.add(this);
            // views is filled in setUpSubviews, which setUpViewsWithTypes calls right after
            // creating or reusing each container.
            for (ItemViewInterface subview : views) viewReserve.add(subview.getView());
        }

        ItemViewInterface[] views;
        int index;

        UnivContainerItemView(ZensanexTextView myParent) {
            super(myParent.getContext());
            super.setBackgroundColor(Color.rgb(192,96,0));
            index = -1;
        }

        @Override
        public void setUpSubviews() {
            // Builds children for this container's index from the shared reserve. New ones are
            // added to this container rather than to the text view.
            views = setUpViewsWithTypes(this, index);
            // Child rectangles are relative to this container, so no margin is added.
            UnivLayout.Heights heights = UnivLayout.layout.heightsInParent(index);
            int n = heights.count();
            for (int j = 0; j < n; ++j) {
                if (j < views.length) {
                    View itemView = views[j].getView();
                    if (itemView == null) continue;
                    Rect r = heights.rect(j);
                    logDebug("setUpSubviews " + j + ": " + r.top + "-" + r.bottom);
                    itemView.layout(r.left, r.top, r.right, r.bottom);
                    itemView.setVisibility(VISIBLE);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        @Override
        public void setIndex(int ivIndex, int ivIndexSub) {
            // Only the index is kept. For example, (-1, 4) gives 4 and (2, 1) gives 2.
            if (ivIndex == -1) ivIndex = ivIndexSub;
            index = ivIndex;
        }

        @Override
        public void addViewDuringLayout(View view) {
            addViewInLayout(view, -1, new LinearLayout.LayoutParams(0,0), true);
        }

        @Override
        public ViewGroup asViewGroup() { return this; }
        @Override
        public View getView() { return this; }

        @SuppressWarnings("all")
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        }
    }

    /**
     * Takes text-view coordinates and shifts x by the overlay's left edge before it looks up the
     * nearest position. If a range is already showing, the new range is joined with it, so
     * repeated long presses extend the selection. Setting the range notifies observers, which
     * redraw the rectangles.
     */
    public void onLongPress(float x, float y, boolean veryLong) {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        x -= textRangeView.getLeft();
        Text8.Pos p = Univ.positionClosestToPoint(drawingContext, x, y);
        Text8.Range r = Univ.expandedRangeFromPosition(drawingContext, p, veryLong);

        // Extend any range already on display:
        if (textRangeView.isDisplaying()) {
            Text8.Range lastOverallAnnotatedRange = ZensanexState.state.selectedRange.get();
            if (!lastOverallAnnotatedRange.isEmpty())
                r = r.union(lastOverallAnnotatedRange);
        }
        ZensanexState.state.selectedRange.set(r);
        requestMenu();
    }

    /**
     * While a reason for hiding is active, the request is dropped. The menu comes back when the
     * last reason clears.
     */
    void requestMenu() {
        if (copyMenuSuppressionCount != 0) logVerbose("requestMenu while suppressed.");
        else showCopyMenu();
    }

    /**
     * Does nothing for an empty range. The overlay's bounding rectangle is moved into this view's
     * coordinates, allowing for the scroll offset, so the menu can avoid covering the selection.
     */
    void showCopyMenu() {
        // Avoid should be the bits we're about to draw, in window coordinates.

        if (ZensanexState.state.selectedRange.get().isEmpty()) return;
        Rect r = textRangeView.overallRectangles();
        logError("requestMenu avoid (" + r.left + "," + r.top + ") - (" + r.right + "," + r.bottom + ")");
        r.offset(textRangeView.getLeft(), textRangeView.getTop() + (-getScrollY()));
        logInfo("requestMenu avoid (" + r.left + "," + r.top + ") - (" + r.right + "," + r.bottom + ")");
        showCopyMenuAvoiding(r);
    }

    public void logView(View v, String pre, int sub,int all) {
        // Views that are GONE are wrapped in parentheses. Positions are 1-based, as in "[2/5]".
        String beginSkip = v.getVisibility() == View.GONE?"(":"";
        String endSkip = v.getVisibility() == View.GONE?")":"";
        String s = pre + " | [" + (sub+1) + "/" + all + "] " + beginSkip + v.getClass().getSimpleName() + " " + v.getId();

        int[] pair = new int[2];
        v.getLocationInWindow(pair);
        s += " (" + pair[0] + "," + pair[1] + ") - (" + (pair[0]+v.getWidth()) + "," + (pair[1]+v.getHeight()) + ")" + endSkip;
        if (pre.isEmpty()) logInfo(s);
        else logVerbose(s);
    }

    /**
     * Leaf item views are not logged, and the vExcept subtree is skipped. Each nesting level adds
     * two spaces to the prefix.
     */
    public void logViewHierarchy(View vNode,String pre,View vExcept) {
        if (!(vNode instanceof ViewGroup)) return;
        if (vNode == vExcept) return;
        ViewGroup group = (ViewGroup)vNode;
        int n = group.getChildCount();
        for (int j=0; j<n; ++j) {
            View v = group.getChildAt(j);
            if (v instanceof UnivItemView) continue;
            logView(v,pre,j,group.getChildCount());
            if (v instanceof ViewGroup)
                logViewHierarchy(v,pre + "  ",vExcept);
        }
    }
    /**
     * Moves the end that the dragged handle stands for. A drag that would leave the range empty is
     * ignored, so the previous range stays.
     */
    public void onLollyDrag(UnivTextRangeView.Lollipop lollipop, float x, float y) {
        performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE);
        x -= textRangeView.getLeft();
        Text8.Pos p = Univ.positionClosestToPoint(drawingContext, x, y);
        Text8.Range newRange = ZensanexState.state.selectedRange.get().withPos(lollipop.which,p);
        if (!newRange.isEmpty()) ZensanexState.state.selectedRange.set(newRange);
    }

    public float[] topAndBottomOfHighlight() {
        return Univ.topAndBottomOfHighlight(drawingContext,getWidth(),pageHeight);
    }

    /**
     * Expands the dragged range to whole units through Univ once the drag ends, then asks for the
     * menu.
     */
    public void afterLollyDrag() {
        ZensanexState.state.selectedRange.set(
                Univ.expandedRangeFromRange(drawingContext,ZensanexState.state.selectedRange.get())
        );
        requestMenu();
    }

    private void redrawSelectedRectangles() {
        logDebug("redrawSelectedRectangles.");
        Text8.Range selectedRange = ZensanexState.state.selectedRange.get();
        onNewSelectedRange(selectedRange);

        if (copyMenuSuppressionCount == 0) showCopyMenu();
    }

    /**
     * With no drawing context this returns early. An empty range, or a width not yet measured,
     * clears the rectangles.
     */
    private void onNewSelectedRange(Text8.Range range) {
        if (drawingContext == null) {
            logWarning("Empty drawing context");
            return;
        }
        if (!range.isEmpty() && overallWidth != 0) {
            Rect[] sel = Univ.selectionRectangles(drawingContext, range);
            textRangeView.setRectangles(sel);
        } else {
            textRangeView.setRectangles(new Rect[0]);
        }
    }

    /**
     * Turns a rectangle in this view's coordinates into window coordinates for the parent.
     */
    void showCopyMenuAvoiding(Rect r) {
        logDebug("showCopyMenuAvoiding: (" + r.left + "," + r.top + ")=(" + r.right + "," + r.bottom + ")");
        int[] pair = new int[2];
        getLocationInWindow(pair);
        Rect inWindow = new Rect(r);
        inWindow.offset(pair[0],pair[1]);
        parental.openCopyMenuToParentW(inWindow);
    }

    void hideMenu() {
        logError("hideMenu");
        return;
    }

    void hideCopyMenu() {
        // Passing null asks the parent to close the copy menu.
        parental.openCopyMenuToParentW(null);
    }

    void unsuppressCopyMenu() {
        // The zero check keeps the count from going negative.
        if (copyMenuSuppressionCount == 0) return;
        if (--copyMenuSuppressionCount != 0) return;

        // Put the copy menu back too:
        showCopyMenu();
    }

    void suppressCopyMenu() {
        // Hides the menu only on the move from 0 to 1, so nested reasons do not hide it twice.
        if (++copyMenuSuppressionCount == 1) hideCopyMenu();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only selected-range changes are acted on.
        if (o instanceof ZensanexState.SelectedRange)
            onNewSelectedRange(((ZensanexState.SelectedRange) o).get());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers on attach and unregisters on detach, so the shared state holds this view only
        // while it is in a window.
        ZensanexState.state.selectedRange.addObserver(this);
        // Show any range that is already selected:
        onNewSelectedRange(ZensanexState.state.selectedRange.get());
    }

    @Override
    public void onDetachedFromWindow()
    {
        ZensanexState.state.selectedRange.deleteObserver(this);
        super.onDetachedFromWindow();
    }

    private void copyViewsToReserve(ItemViewInterface[] views) {
        for (ItemViewInterface view : views)
            view.copyToReserve(viewReserve);
    }

    /**
     * index -1 builds the top-level items, and any other value builds the children of that
     * container item. For each type a view of the matching class is asked from the reserve for
     * group g, and a new one is created and added only if none is free. For example, types [top
     * bar, plain, container] give a Top bar, a UnivItemView and a UnivContainerItemView.
     */
    private ItemViewInterface[] setUpViewsWithTypes(Utilities.AddDuringLayout parent, int index) {

        final ViewGroup g = parent.asViewGroup();

        // Reuse views from the reserve where possible; otherwise create new ones:
        int[] types = Univ.typesOfAllItems(index);
        int n = types.length;
        ItemViewInterface vs[] = new ItemViewInterface[n];
        for (int j=0; j<n; ++j) {
            ItemViewInterface thisView;
            switch (types[j]) {
                case Univ.ITEMTYPE_BOOK_TOP_BAR: {
                    thisView = (BookControlBarView.Top) viewReserve.get(g, BookControlBarView.Top.class);
                    if (thisView == null) {
                        thisView = new BookControlBarView.Top(getContext(), parental);
                        parent.addViewDuringLayout(thisView.getView());
                    }
                    break;
                }
                case Univ.ITEMTYPE_CONTAINER: {
                    thisView = (UnivContainerItemView) viewReserve.get(g, UnivContainerItemView.class);
                    if (thisView == null) {
                        thisView = new UnivContainerItemView(this);
                        parent.addViewDuringLayout(thisView.getView());
                    }
                    break;
                }
                case Univ.ITEMTYPE_BOOK_BOTTOM_BAR: {
                    thisView = (BookControlBarView.Bottom) viewReserve.get(g, BookControlBarView.Bottom.class);
                    if (thisView == null) {
                        thisView = new BookControlBarView.Bottom(getContext(), parental);
                        parent.addViewDuringLayout(thisView.getView());
                    }
                    break;
                }
                default: {
                    thisView = (UnivItemView) viewReserve.get(g, UnivItemView.class);
                    if (thisView == null) {
                        thisView = new UnivItemView(this);
                        parent.addViewDuringLayout(thisView.getView());
                    }
                    break;
                }
            }
            // setIndex must come before setUpSubviews, because a container builds its children
            // from its own index.
            thisView.setIndex(index,j);
            thisView.setUpSubviews();
            vs[j] = thisView;
        }
        return vs;
    }
}
