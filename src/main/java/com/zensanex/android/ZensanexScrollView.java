package com.zensanex.android;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * This container holds a single ZensanexTextView that's going to scroll inside it.
 * It manages placement of that view, and doesn't do much else.
 * It is not responsible for tables, headers, etc.
 * It also worries about the scroll position on the screen, and tracking the scrolling.
 * 
 * TODO: Do I really need to make this abide by the ZensanexContainer interface?
 */
public class ZensanexScrollView extends ScrollView implements ZensanexContainer, UnivTextParent
{
	private final PageCallbacks pageCallbacks;
	private ZensanexDisplaySettings displaySettings;
	private ZensanexTextView textView;
	private float scrollRatio = 0;
	private boolean useScrollRatio = false;
	private float scrollPixels = 0;
	private boolean useScrollPixels = false;

	private static final float DEFAULT_HIGH_START_POINT_IN_PAGE = 0.15f;
	private static final float LOWEST_START_POINT_ALLOWED_IN_PAGE = 0.75f;

	/**
	 * Builds the text view and applies display settings before the scroll listener is attached, so
	 * the listener can always reach a text view.
	 */
	ZensanexScrollView(Context context, PageCallbacks callbacks, ZensanexDisplaySettings displaySettings)
	{
		super(context); 
		this.pageCallbacks = callbacks;

		super.setBackgroundColor(Color.rgb(0xFF, 0x80, 0)); // color: orange.
		super.setFillViewport(true);
		
		// The scroll view owns exactly one child, this text view; fillViewport makes it at least
		// as tall as the viewport, so short texts still fill the page.
		this.textView = new ZensanexTextView(context, this, dummyFalse);
		super.addView(textView);
		
		this.setDisplaySettings(displaySettings);
		
		getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
		{
			// The starting value cannot be a real scroll position; it is overwritten on the first
			// scroll event and not read anywhere else.
			int lastScroll = -12345679;
			final Handler handler = new Handler(Looper.getMainLooper());
			@Override
			public void onScrollChanged()
			{
				// Every scroll event posts its own check. Only the check whose recorded position
				// still matches after 750 ms fires onScrollEnded, so a run of scroll events ends
				// in one call once movement stops for that long.
				final int scrollInLastScrollChangedMessage = lastScroll = getScrollY();
				textView.onScrollChange(scrollInLastScrollChangedMessage);
				handler.postDelayed(new Runnable() {
					public void run() {
						// Scrolling has ended if the position hasn't moved since this message was posted.
						int currentScroll = getScrollY();
						if (currentScroll == scrollInLastScrollChangedMessage) {
							textView.onScrollEnded();
						}
					}
				}, 750);				
			}
		});
	}
	
	@Override
	public String reportTopAndBottom(int offsetInTextView)
	{
		return "("+(this.getTop()+offsetInTextView) + ":" + (this.getBottom()+offsetInTextView) + ")";
	}

	@Override
	public void presentDialogFragment(DialogFragment dialog, String identifierTag)
	{
		this.pageCallbacks.presentDialogFragment(dialog, identifierTag);
	}
	
	@Override // UnivTextParent
	public boolean singleClickToParent(float xFraction, boolean consumed)
	{
		this.pageCallbacks.onSingleClick();
		return true;
	}

	@Override // UnivTextParent
	public void launchZensanexToParent()
	{
		this.pageCallbacks.startZensanexFromJavascript();
	}

	@Override // UnivTextParent
	public void startMonthlySubscriptionToParent()
	{
		this.pageCallbacks.startMonthlySubscriptionFromJavascript();
	}

	@Override // UnivTextParent
	public void askUserForRegistrationCodeToParent()
	{
		this.pageCallbacks.enterRegistrationCodeFromJavascript();		
	}

	@Override // UnivTextParent
	public void openCopyMenuToParentW(int x, int y, int pageNumber)
	{
		this.pageCallbacks.openCopyMenuW(x, y, pageNumber);
	}

	@Override // UnivTextParent
	public void openCopyMenuToParentW(Rect selection)
	{
		this.pageCallbacks.openCopyMenuW(selection);
	}

	@Override // UnivTextParent
	public void setHighlightedItemInParent(int itemId)
	{
		this.setHighlightedItemInChild(itemId);
	}

	@Override // UnivTextParent
	public void openBlueArrowMenuToParentW(BlueMenuData menuData, int xOffsetW, int yOffsetW, int pageNumber)
	{
		// Save the current scroll position, to restore if the user cancels.
		this.setScrollPixels(this.getScrollY());
		// The saved pixel position is restored by fixScrollPosition on the next layout. pageNumber
		// is not passed on; the current scroll offset goes in its place.
		this.pageCallbacks.openBlueArrowMenuW(menuData, xOffsetW, yOffsetW, this.getScrollY());
	}

	@Override // UnivTextParent
	public void tappedTip(int item, int tip)
	{
		this.pageCallbacks.tappedTip(item, tip);
	}

	@Override // UnivTextParent
	public int convertChildToParentY(int yInChild)
	{
		// Child y minus scroll offset gives the on-screen y. For example, child y 900 at scroll
		// 600 shows at 300.
		return yInChild - this.getScrollY();
	}

	@Override // UnivTextParent
	public Rect visiblePartOfChild()
	{
		int lineScrollViewScrollX = this.getScrollX();
		int lineScrollViewScrollY = this.getScrollY();
		int lineScrollViewWidth = this.getWidth();
		int lineScrollViewHeight = this.getHeight();
		// The visible window in child coordinates: the scroll offset plus the view size. For
		// example, scroll (0,600) on a 480x800 view gives (0,600,480,1400).
		return new Rect(lineScrollViewScrollX,
				lineScrollViewScrollY,
				lineScrollViewScrollX+lineScrollViewWidth,
				lineScrollViewScrollY+lineScrollViewHeight);
	}

	@Override
	public void invalidateItem(int itemId)
	{
		this.textView.invalidateItem(itemId);
	}

	@Override
	public float getCurrentScrollRatio()
	{
		// The ratio is scroll offset over scrollable range, from 0 at the top to 1 at the bottom.
		// For example, a 3000 px text in a 1000 px view at scroll 500 gives 500/2000 = 0.25. The
		// result is 0 when the text fits in the view or is not scrolled.
		int textHeight = this.textView.getHeight();
		int viewHeight = this.getHeight();
		int height = textHeight - viewHeight;
		int scrollY = this.getScrollY();
		if (height > 0 && scrollY > 0)
		{
			float result = ((scrollY + 0.0f) / height); 
			return Math.min(result, 1.0f); // failsafe
		}
		else
		{
			return 0.0f;
		}
	}

	@Override
	public int getCurrentPage()
	{
		return 0;
	}

	@Override
	public void setHighlightedItemInChild(int itemId)
	{
		this.textView.setHighlightedItemInChild(itemId);
	}

	@Override
	public void rebuild()
	{
		// The shared layout is cleared before the text view rebuilds, so the rebuild cannot reuse
		// stale measurements.
		UnivLayout.layout.forget();
		
		this.setHighlightedItemInChild(-1);
		this.textView.rebuild();
		logDebug("Rebuild");
		this.fixScrollPosition();
		
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Restores the saved scroll position after each layout.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		logDebug("onLayout("+changed+") starts.");
		super.onLayout(changed, l, t, r, b);
		
		// Layout can change the text height, so the saved scroll is reapplied after every layout
		// pass.
		this.fixScrollPosition();
	}
	
	/**
	 * A pixel position takes priority over a ratio. With neither set, the preference stays -1 and
	 * nothing scrolls. A ratio is scaled by the current scrollable range, so 0.25 over a 2000 px
	 * range gives 500.
	 */
	public void fixScrollPosition()
	{
		int scrollYPreference = -1;
		if (this.useScrollPixels)
		{
			scrollYPreference = (int)this.scrollPixels;
			logDebug("scrollToPixels("+this.scrollPixels+").");
		}
		else if (this.useScrollRatio)
		{
			int textHeight = this.textView.getHeight();
			int viewHeight = this.getHeight();
			int height = textHeight - viewHeight;
			scrollYPreference = (int)(height*this.scrollRatio);
			logDebug("scrollToPixels("+this.scrollRatio+"="+scrollYPreference+").");
		}
		if (scrollYPreference >= 0)
		{
			// This is not done immediately, but posted to run later.
			// The scroll is posted rather than done at once, so it runs after the layout in
			// progress has finished.
			this.postScrollTo(scrollYPreference);
		}
	}

	private void postScrollTo(final int y) {
		this.post(new Runnable()
		{
			public void run()
			{
				scrollTo(0, y);				
			}
		});
	}
	
	@Override
	public void setScrollRatio(float scrollRatio)
	{
		logDebug("setScrollRatio("+scrollRatio+")");
		this.scrollRatio = scrollRatio;
		this.useScrollRatio = true;
		this.useScrollPixels = false;
	}

	private void setScrollPixels(float scrollPixels)
	{
		this.scrollPixels = scrollPixels;
		this.useScrollRatio = false;
		this.useScrollPixels = true;
	}

	private void logDebug(String message)
	{
		Log.d("UnivScrollView", message);
	}

	@Override
	public void setDisplaySettings(ZensanexDisplaySettings settings)
	{
		// When the metrics change, the position is kept as a ratio, because pixel offsets will not
		// match the new layout. The first call, when displaySettings is still null, skips this.
		if (this.displaySettings != null && !this.displaySettings.metricsEqual(settings))
		{
			Univ.relayout();
			this.setScrollRatio(this.getCurrentScrollRatio()); // Convert from absolute to relative scroll, in preparation for the new layout.
		}
		
		this.displaySettings = settings;
		this.textView.setDisplaySettings(settings);
	}

	@Override
	public void scrollToHighlight()
	{
		float[] yToShow = this.textView.topAndBottomOfHighlight();
		if (yToShow == null) { return; }
		
		float yHighlightTop = yToShow[0];
		float yHighlightBottom = yToShow[1];
		logDebug("scrollToHighlight: need to see "+yHighlightTop+" - "+yHighlightBottom+".");
		if (yHighlightTop >= yHighlightBottom) { return; }
		
		// Is it out of scroll range? If not, ignore it.
		float currentScroll = this.getScrollY();
		float displayHeight = this.getHeight();
		// Scrolling happens only when the highlight starts below 75% of the screen height or ends
		// at or above the top edge. For example, on an 800 px view at scroll 0, a highlight
		// starting at y 650 (past 600) triggers a scroll.
		if (yHighlightTop > currentScroll + LOWEST_START_POINT_ALLOWED_IN_PAGE*displayHeight || yHighlightBottom <= currentScroll)
		{
			float ifVisibleAtOwnTop = yHighlightTop - 0*displayHeight;
			float ifVisibleAtOwnBottom = yHighlightBottom - displayHeight;
			// The preferred target puts the highlight's top 15% of the way down the screen,
			// clamped at 0. For example, top 2000 on an 800 px view gives 1880.
			float targetScroll = Math.max(yHighlightTop - DEFAULT_HIGH_START_POINT_IN_PAGE*displayHeight, 0);
			
			float topBottomAtZero = Math.max(ifVisibleAtOwnTop, 0);
			float topBottomAtOwnBottom = Math.max(ifVisibleAtOwnBottom, 0);
			// If showing the highlight's bottom needs a deeper scroll than the preferred target,
			// the smaller of top-aligned and bottom-aligned is used instead, so a highlight taller
			// than the screen keeps its top in view.
			if (topBottomAtOwnBottom > targetScroll)
			{
				// We put it at the bottom, unless it doesn't fit.
				targetScroll = Math.min(topBottomAtZero, topBottomAtOwnBottom);
			}
			
			// Don't venture past the bottom
			float heightOfText = this.textView.getHeight();
			// The target is clamped so the view never scrolls past the end of the text. Text
			// shorter than the view gives 0.
			if (targetScroll + displayHeight > heightOfText)
			{
				targetScroll = Math.max(0, heightOfText - displayHeight); // Worst case, scroll to bottom
			}
			
			if (targetScroll != currentScroll)
			{
				this.smoothScrollTo(this.getScrollX(), (int)targetScroll);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Any scroll, whether by the user or from scrollTo, clears the saved position, so later
		// layouts do not snap back to it.
		this.useScrollRatio = false;
		this.useScrollPixels = false;
		super.onScrollChanged(l, t, oldl, oldt);
		this.textView.setVisibleThroughScroll(new Rect(l,t,l+this.getWidth(), t+this.getHeight()));
	}

	@Override
	public boolean marianAnthemVisible()
	{
		return this.textView.marianAnthemVisible();
	}

	@Override
	public int convertChildToParentX(int xInChild)
	{
		return xInChild;
	}
	
	static final boolean dummyFalse = false;	
}
