/*
 * Shows a laid-out text as horizontally swiped pages, one UnivPageView per screen-height slice,
 * and passes requests from those pages up to PageCallbacks. The page count comes from the layout's
 * overall text height. Layout passes, rebuilds and display-setting changes post a repagination to
 * the main thread, which computes the ceiling of text height over page height and hands it to the
 * Adaptor. The Adaptor then notifies the pager and the live pages. A pending position set by
 * setScrollRatio or setScrollPixels is kept until the next onLayout, which turns it into a page
 * number. Display settings and the highlighted item are held here, so pages the pager creates
 * later start with the same state as the live pages in adaptor.views.
 */
package com.zensanex.android;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class UnivPagesView extends ViewPager implements ZensanexContainer, UnivTextParent {
    private static void logError(String m) { Log.e("UnivPagesView", m); }
    private static void logDebug(String m) { Log.d("UnivPagesView", m); }
    private static void logInfo(String m) { Log.i("UnivPagesView", m); }
    private static void logVerbose(String m) { Log.v("UnivPagesView", m); }

    /**
     * Supplies pages to the pager on demand. Each UnivPageView is both the page view and its key
     * object, and views lists the pages currently instantiated so that broadcasts reach only
     * those.
     */
    class Adaptor extends PagerAdapter {
        public ArrayList<UnivPageView> views;
        /**
         * Starts at 1 so the pager has one page before the first repagination runs.
         */
        private int pageCount;

        private void logDebug(String m) { Log.d("UnivPagesView.Adaptor", m); }
        private void logInfo(String m) { Log.i("UnivPagesView.Adaptor", m); }

        public Adaptor() {
            super();
            views = new ArrayList<UnivPageView>();
            pageCount = 1;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * Returns false and notifies nobody when the count is unchanged. The currentPage argument
         * is not read.
         */
        boolean setPageCount(int pageCount, int currentPage) {
            if (pageCount == this.pageCount)
                return false;
            
            this.pageCount = pageCount;
            // Makes the pager ask getItemPosition about every existing page, so pages past the new
            // end are destroyed.
            notifyDataSetChanged();
            for (UnivPageView pageView : views) {
                pageView.setNumberOfPages(this.pageCount);
            }
            return true;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Uses self because inside this inner class "this" is the Adaptor; the page learns its
            // own index and the current page count.
            UnivPageView pageView = new UnivPageView(self.getContext(), self, pageCallbacks, position, pageCount);
            // Copies the outer view's current settings and highlight so a page created late
            // matches the pages already shown.
            pageView.setDisplaySettings(displaySettings);
            pageView.setHighlightedItemInChild(highlightedItem);
            container.addView(pageView);
            views.add(pageView);
            return pageView; // The key
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object key) {
            // Removes the page from both the container and views, so later broadcasts skip
            // destroyed pages.
            UnivPageView pageView = (UnivPageView)key;
            container.removeView(pageView);
            views.remove(pageView);
        }

        @Override
        public boolean isViewFromObject (View view, Object key) {
            // Identity comparison, since instantiateItem returns the view itself as the key.
            return view == key;
        }

        @Override
        public int getItemPosition(Object key) {
            if (! (key instanceof UnivPageView))
                return POSITION_NONE;
            UnivPageView pageView = (UnivPageView)key;
            // A page keeps its slot while its number is below the count. For example, if the count
            // drops from 5 to 3, pages 3 and 4 return POSITION_NONE and the pager destroys them.
            if (pageView.pageNumber < pageCount)
                return POSITION_UNCHANGED;
            else
                return POSITION_NONE;
        }

    }
    
    static final int thinEdge = 2;

    static final boolean dummyFalse = false;

    private final PageCallbacks pageCallbacks;
    /**
     * Alias of this, for the inner and anonymous classes.
     */
    private final UnivPagesView self;
    private final Adaptor adaptor;

    private ZensanexDisplaySettings displaySettings;
    private ZensanexDrawingContext drawingContext;
    /**
     * Starts at -1 until setHighlightedItemInParent runs; each new page receives it.
     */
    private int highlightedItem = -1;
    
    UnivPagesView(Context context, PageCallbacks pageCallbacks,
            ZensanexDisplaySettings displaySettings) {
        
        super(context);
        
        this.pageCallbacks = pageCallbacks;
        
        this.self = this;
        // This colour is replaced by the setDisplaySettings call below. On that first call no
        // drawing context exists yet, so its settings branch always runs.
        super.setBackgroundColor(Color.rgb(0, 192, 0));
        adaptor = new Adaptor();
        this.setAdapter(adaptor);
        // Any non-idle scroll state (dragging or settling) counts as paging; returning to idle
        // ends it.
        this.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                broadcastActivePage(position);
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    broadcastPaging(false);
                } else {
                    broadcastPaging(true);
                }
            }
        });

        // Called after the adapter is set, because setDisplaySettings walks adaptor.views.
        setDisplaySettings(displaySettings);
    }
    
    

    
    @Override
    public void presentDialogFragment(DialogFragment dialogFragment, String label) {
        pageCallbacks.presentDialogFragment(dialogFragment, label);
    }


    @Override
    public int getCurrentPage() {
        return this.getCurrentItem();
    }

    @Override
    public String reportTopAndBottom(int offset) {
        // Builds "(top inner bottom)" with the offset added to each edge; only the first child
        // page is asked for its inner part.
        String result = "(" + (getTop() + offset) + " ";
        
        int newOffset = getTop() + offset;
        if (this.getChildCount() > 0) {
            View child = this.getChildAt(0);
            if (child instanceof UnivPageView) {
                UnivPageView pageView = (UnivPageView)child;
                result += pageView.reportTopAndBottom(newOffset);
            }
        }
        
        result += " " + (getBottom()+ offset) + ")";
        
        return result;
    }



    @Override
    public boolean singleClickToParent(float xFraction, boolean consumed) {
        // Clicking on the left or right fifth of the whole display is for page back and forward.
        logDebug("singleClickToParent(" + xFraction + "," + consumed + ")");
        // xFraction is the click position as a fraction of the display width. For example, 0.1
        // pages back, 0.9 pages forward, and 0.5 goes to onSingleClick only if no page consumed
        // the click. The method returns true whenever it acted.
        if (xFraction < 0.2) {
            goBackOnePage(true);
            return true;
        } else if (xFraction > 0.8) {
            goForwardOnePage(true);
            return true;
        } else {
            if (! consumed) {
                pageCallbacks.onSingleClick();
                return true;
            }
            return false;
        }
    }


    @Override
    public void launchZensanexToParent() {
        pageCallbacks.startZensanexFromJavascript();
    }


    @Override
    public void startMonthlySubscriptionToParent() {
        pageCallbacks.startMonthlySubscriptionFromJavascript();
    }
    
    @Override
    public void tappedTip(int item, int tip) {
        pageCallbacks.tappedTip(item, tip);
    }
    

    @Override
    public void askUserForRegistrationCodeToParent() {
        pageCallbacks.enterRegistrationCodeFromJavascript();
    }



    @Override
    public void openCopyMenuToParentW(int x, int y, int pageNumber) {
        pageCallbacks.openCopyMenuW(x,y,pageNumber);
    }


    @Override
    public void openCopyMenuToParentW(Rect rect) {
        pageCallbacks.openCopyMenuW(rect);
    }


    @Override
    public void openBlueArrowMenuToParentW(BlueMenuData blueMenuData, int xOffsetW,
            int yOffsetW, int pageNumber) {
        
        // Scroll to cause current page to be about the vertical centre of the visible scroll area.
        int totalHeightH = getHeight(); // In pixels.
        // Aims at the middle of the given page. For example, with a page height of 1000 and page 2
        // the target is 2500 pixels. The next onLayout applies it as page 2500/1000 = 2, so the
        // menu receives the scroll value read now, before that page change.
        int pageHeightW = UnivPageView.heightOfTextInHeight(totalHeightH);
        setScrollPixels(pageHeightW * pageNumber + pageHeightW / 2);

        // Display the blue-arrow menu in the scrolled page.
        pageCallbacks.openBlueArrowMenuW(blueMenuData,xOffsetW,yOffsetW,getScrollY());
    }


    @Override
    public void setHighlightedItemInParent(int itemId) {
        // Stored for pages created later, then forwarded to the live ones.
        highlightedItem = itemId;
        setHighlightedItemInChild(itemId);
    }

    @Override
    public Rect visiblePartOfChild() {
        int scrollX = this.getScrollX();
        int scrollY = this.getScrollY();
        int w = this.getWidth();
        int h = this.getHeight();
        // A rectangle the size of this view, placed at its current scroll offset.
        return new Rect(scrollX, scrollY, scrollX+w, scrollY+h);
    }

    private void goBackOnePage(boolean smoothScroll) {

        int currentPage = getCurrentItem();
        // Does nothing on the first page.
        if (currentPage > 0) {
            currentPage--;
            setCurrentItem(currentPage, smoothScroll);
        }

    }
    

    private void goForwardOnePage(boolean smoothScroll) {

        int currentPage = getCurrentItem();
        int pageCount = adaptor.getCount();

        currentPage++;
        // Does nothing on the last page; the limit is the adaptor's current count.
        if (currentPage < pageCount)
            setCurrentItem(currentPage, smoothScroll);

    }

    @Override
    public void invalidateItem(int itemId) {
        for (UnivPageView pageView : adaptor.views) {
            pageView.invalidateItem(itemId);
        }
    }

    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Page up and page down keys.
        switch (keyCode) {
        // Handling page up and page down here stops the default key handling.
        case KeyEvent.KEYCODE_PAGE_UP:
            // Key paging jumps without the smooth scroll used for taps.
            goBackOnePage(false);
            return true;
        case KeyEvent.KEYCODE_PAGE_DOWN:
            goForwardOnePage(false);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }



    @Override
    public float getCurrentScrollRatio() {
        int currentPage = getCurrentItem();
        int totalHeight = getHeight();
        int pageHeight = UnivPageView.heightOfTextInHeight(totalHeight);
        // Measures how far the middle of the current page lies into the whole text. For example,
        // with a page height of 800 and current page 2 that point is 2000, and a text height of
        // 4000 gives 0.5. A text height of 0 takes the 1.0 branch, so no division by zero happens.
        // The widths and heights are computed the same way fixScrollPosition computes them when it
        // turns a ratio back into a page.
        int pixelsToMiddle = currentPage * pageHeight + pageHeight/2;
        int margin = ZensanexState.state.extraMarginWidth();
        int availableWidth = getWidth() - margin*2;
        int textWidth = UnivPageView.widthOfTextInWidth(availableWidth);
        int textHeight = UnivLayout.layout.heights(displaySettings, textWidth, pageHeight).overallHeight();
        
        float ratio;
        if (pixelsToMiddle >= textHeight)
            ratio = 1.0f;
        else
            ratio = ((float)pixelsToMiddle)/textHeight;
        logDebug("getCurrentScrollRatio()=" + ratio + ".");
        return ratio;
    }



    @Override
    public void setHighlightedItemInChild(int itemId) {
        for (UnivPageView pageView : adaptor.views) {
            pageView.setHighlightedItemInChild(itemId);
        }
    }
    
    /**
     * Sends paging start or end to every instantiated page.
     */
    private void broadcastPaging(boolean paging) {
        for (UnivPageView pageView : adaptor.views) {
            if (paging)
                pageView.onPaging();
            else
                pageView.onPagingEnded();
        }
    }
    
    private void broadcastActivePage(int pageNumber) {
        for (UnivPageView pageView : adaptor.views) {
            pageView.activePageChanged();
        }
    }
    

    @Override
    public void rebuild() {
        // Clears the cached layout first so the heights used in repagination are recomputed.
        UnivLayout.layout.forget();
        for (UnivPageView pageView : adaptor.views) {
            pageView.rebuild();
        }
        mayNeedRepagination();
    }

    void mayNeedRepagination() {
        // Schedule repagination to happen later on the main thread.
        Handler mainThread = new Handler(getContext().getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                checkForRepagination();
            }
        });
    }
    
    void checkForRepagination() {
        // The number of lines depends on width and page height.
        
        if ((displaySettings == null) || (getWidth() <= 0)) {
            adaptor.setPageCount(0, 0);
            return;
        }

        int margin = ZensanexState.state.extraMarginWidth();
        int textWidth = UnivPageView.widthOfTextInWidth(getWidth() - margin*2);
        int pageHeight = UnivPageView.heightOfTextInHeight(getHeight());
        int textHeight = UnivLayout.layout.heights(displaySettings, textWidth, pageHeight).overallHeight();
        int pages = 1;
        // Ceiling division: a text height of 2500 with a page height of 1000 gives (2500 + 999) /
        // 1000 = 3 pages. A non-positive page height leaves 1 page.
        if (pageHeight > 0)
            pages = (textHeight + pageHeight - 1) / pageHeight; // Ceiling(ratio).
        adaptor.setPageCount(pages, this.getCurrentItem());
    }
    
    @Override
    public void onLayout (boolean changed, int l, int t, int r, int b) {
        // Repagination is only posted here and runs later. super then lays out the pages, and any
        // pending scroll position is applied afterwards.
        mayNeedRepagination();
        super.onLayout(changed, l, t, r, b);
        fixScrollPosition();
    }
    
    private void fixScrollPosition() {
        // Use the scroll ratio or pixels if set.
        int scrollToPixels = -1;
        // The two setters clear each other's flag, so at most one of these branches applies.
        if (useScrollPixels) {
            scrollToPixels = (int)scrollPixels;
            logDebug("scrollToPixels(" + scrollPixels + ").");
        } else if (useScrollRatio) {
            // Calculate the heights here, the same way the page views do.
            int margin = ZensanexState.state.extraMarginWidth();
            int textWidth = UnivPageView.widthOfTextInWidth(getWidth() - margin*2);
            int pageHeight = UnivPageView.heightOfTextInHeight(getHeight());
            int textHeight = UnivLayout.layout.heights(displaySettings, textWidth, pageHeight).overallHeight();
            // For example, a ratio of 0.5 with a text height of 4000 gives 2000 pixels, which with
            // a page height of 800 becomes page 2 below.
            scrollToPixels = (int)(scrollRatio * textHeight);
            logDebug("scrollToRadio(" + scrollRatio + ") goes to " + scrollToPixels + " pixels.");            
        }
        // Clearing both flags makes a pending position apply to one layout only.
        useScrollPixels = false;
        useScrollRatio = false;

        // Set the page number.
        if (scrollToPixels >= 0) {
            int pageHeight = UnivPageView.heightOfTextInHeight(getHeight());
            if (pageHeight > 0) {
                int p = scrollToPixels / pageHeight;
                // Posted instead of set directly, so the page change happens after this layout
                // call returns.
                postPageTo(p);
            }
        }
    }

   private void postPageTo(final int p) {
        // Post the page change to the main thread.
        post(new Runnable() {

            @Override
            public void run() {
                setCurrentItem(p, false);
            }
            
        });
    }

    // The last call of these two setters wins.
    private float scrollRatio = 0;
    private boolean useScrollRatio = false;
    @Override
    public void setScrollRatio(float scrollRatio) {
        logDebug("setScrollRatio(" + scrollRatio + ")");
        this.scrollRatio = scrollRatio;
        this.useScrollRatio = true;
        useScrollPixels = false;
    }
    
    private float scrollPixels = 0;
    private boolean useScrollPixels = false;
    /**
     * Pending position in pixels from the top of the whole text, set from
     * openBlueArrowMenuToParentW.
     */
    private void setScrollPixels(float scrollPixels) {
        logDebug("setScrollPixels(" + (int)scrollPixels + ")");
        this.scrollPixels = scrollPixels;
        useScrollRatio = false;
        useScrollPixels = true;
    }

    
    @Override
    public void setDisplaySettings(ZensanexDisplaySettings displaySettings) {
        // Any change in settings makes a new drawing context, a redraw and a new background. Only
        // a difference in metrics also forces relayout and repagination. Every live page receives
        // the settings even when they are unchanged.
        this.displaySettings = displaySettings;
        ZensanexDisplaySettings oldSettings = null;
        if (drawingContext != null)
            oldSettings = drawingContext.getDisplaySettings();
        if ((oldSettings == null) || (! oldSettings.equals(displaySettings))) {
            // Some change will change the appearance on screen.
            drawingContext = new ZensanexDrawingContext(displaySettings);
            if ((oldSettings == null) || (! oldSettings.metricsEqual(displaySettings))) {
                // A change that will affect layout has occurred as well.
                Univ.relayout();
                mayNeedRepagination();
            }
            postInvalidate(); // Redraw screen.
            super.setBackgroundColor(displaySettings.backgroundColour());
        }
        for (UnivPageView pageView : adaptor.views) {
            pageView.setDisplaySettings(displaySettings);
        }
    }

    @Override
    public void scrollToHighlight() {
        // Go to the page holding the top of the highlight, smoothly if it is near. The text is
        // laid out as the pages are, within the extra margins.
        int margin = ZensanexState.state.extraMarginWidth();
        int textWidth = UnivPageView.widthOfTextInWidth(this.getWidth() - margin*2);
        int pageHeight = UnivPageView.heightOfTextInHeight(this.getHeight());
        float[] hilite = Univ.topAndBottomOfHighlight(drawingContext, textWidth, pageHeight);
        if (hilite == null)
            return;
        float start = hilite[0]; float end = hilite[1];
        // Returns if the highlight is absent or empty.
        if (start >= end)
            return;
        // For example, a highlight starting at 2600 with a page height of 1000 is on page 2.
        int pageNo = (int)(start / pageHeight);
        int pagesToGo = pageNo - getCurrentItem();
        if (pagesToGo == 0)
            return;
        // Smooth only from one page back up to three pages forward; for example, going from page 0
        // to page 2 scrolls smoothly, while going to page 5 jumps.
        boolean smoothScroll = (pagesToGo >= -1) && (pagesToGo < 4);
        setCurrentItem(pageNo, smoothScroll);
    }

    @Override
    public boolean marianAnthemVisible() {
        int nChildren = this.getChildCount();
        // True if any attached page reports it; pages the pager has not instantiated are not
        // checked.
        for (int i = 0; i < nChildren; ++i) {
            View child = getChildAt(i);
            if (child instanceof UnivPageView) {
                UnivPageView pageView = (UnivPageView)child;
                if (pageView.marianAnthemVisible())
                    return true;
            }
        }
        
        return false;
    }

    
    /*
     * Coordinate conversion.
     */

    @Override
    public int convertChildToParentX(int x) {
        // Pages share this view's coordinates, so x and y pass through unchanged.
        return x;
    }

    @Override
    public int convertChildToParentY(int y) {
        return y;
    }

}
