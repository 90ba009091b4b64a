/*
 * Shows one page of a text by hosting a single ZensanexTextView that fills this view, and
 * scrolling that text view down by whole page heights in onLayout so only this page's band shows.
 * Events from the text view are forwarded upward, either to the UnivTextParent given at
 * construction (current page, coordinate conversion, highlight, blue-arrow menu) or to
 * PageCallbacks (registration, subscription, tips, copy menu, dialogs). Paging, active-page,
 * display-settings and rebuild calls from above are passed down to the text view. The constructor
 * asks the parent for its current page, so the parent must already be able to answer.
 */
package com.zensanex.android;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

// view with height set to screen
public class UnivNonScrollView extends ViewGroup implements ZensanexContainer, UnivTextParent
{
	// identifies the page in log tags and selects which page of the text is shown
	final int pageNumber;
	
	/**
	 * Each log helper tags messages with the page number, so output from different pages can be
	 * told apart.
	 */
	private void logDebug(String _message)
	{
		Log.d( "UnivNonScrollView." + pageNumber, _message );
	}
	
	final void logInfo(String _message)
	{
		Log.i( "UnivNonScrollView." + pageNumber, _message );
	}

	private void logError(String _message)
	{
		Log.e( "UnivNonScrollView." + pageNumber, _message );
	}

	private void logWarning(String _message)
	{
		Log.w( "UnivNonScrollView." + pageNumber, _message );
	}

	private void logVerbose(String _message)
	{
		Log.v( "UnivNonScrollView." + pageNumber, _message );
	}
	
	static final boolean dummyFalse = false;

	private final UnivTextParent textParent;
	private final PageCallbacks javaCallbacks;

	public int getCurrentPage() {
		return textParent.getCurrentPage();
	}
	
	public boolean singleClickToParent( float _xRatio, boolean _ignoreOthers ) {
		return textParent.singleClickToParent( _xRatio, _ignoreOthers );
	}

	public void launchZensanexToParent() {
		javaCallbacks.startZensanexFromJavascript();		
	}

	public void startMonthlySubscriptionToParent() {
		javaCallbacks.startMonthlySubscriptionFromJavascript();
	}

	public void tappedTip( int _item, int _tip ) {
		javaCallbacks.tappedTip( _item, _tip );		
	}

	public void presentDialogFragment( DialogFragment _aFragment, String _tag ) {
		javaCallbacks.presentDialogFragment( _aFragment, _tag );		
	}

	/**
	 * Adds this view's top to the caller's offset and passes the sum to the text view; e.g.
	 * getTop()=0, _t=100, getBottom()=800 gives "(100 <text view report> 900)".
	 */
	public String reportTopAndBottom( int _t ) {
		int _newT = getTop() + _t;
		return "(" + (getTop()+_t) +" "+ textView.reportTopAndBottom(_newT) +" "+ (getBottom()+_t) + ")";
	}
	
	public void askUserForRegistrationCodeToParent() {
		javaCallbacks.enterRegistrationCodeFromJavascript();
	}
	
	public void openCopyMenuToParentW( int _x, int _y, int _textNumber ) {
		javaCallbacks.openCopyMenuW( _x, _y, _textNumber );
	}
	public void openCopyMenuToParentW( Rect r ) {
		javaCallbacks.openCopyMenuW( r );
	}
	/**
	 * This view's own scroll offset is removed before the parent converts, so with scrollY 0 a y
	 * of 500 reaches the parent unchanged.
	 */
	public int convertChildToParentY( int y ) {
		return textParent.convertChildToParentY( y - getScrollY() );
	}
	/**
	 * The caller's last argument is ignored and this page's number is sent instead, so the parent
	 * learns which page opened the menu.
	 */
	public void openBlueArrowMenuToParentW( BlueMenuData _data, int _x, int _y, int _dummy ) {
		textParent.openBlueArrowMenuToParentW( _data, _x, _y, pageNumber );
	}
	
	public void setHighlightedItemInParent( int _itemNumber ) {
		textParent.setHighlightedItemInParent( _itemNumber );
	}

	private ZensanexDisplaySettings displaySettings;

	private static final float DEFAULT_HIGH_START_POINT_IN_PAGE = 0.15f;
	private static final float LOWEST_START_POINT_ALLOWED_IN_PAGE = 0.75f;

	public void onPaging() {
		if ( textView != null ) {
			textView.onPaging();
		}
	}
	public void onPagingEnded() {
		if ( textView != null ) {
			textView.onPagingEnded();
		}
	}

	
	public void onActivePageChanged() {
		// A page counts as active only when its number equals the parent's current page.
		if ( textView == null || textParent == null ) return;
		
		int curPage = textParent.getCurrentPage();
		logWarning( "onActivePageChanged(" + curPage + ")" );
		textView.onActivePageChanged( pageNumber == curPage );
	}

	/**
	 * Matches the scroll set in onLayout: page 2 at height 1000 shows text rows 2000 to 3000.
	 */
	public Rect visiblePartOfChild() {
		int w = getWidth();
		int h = getHeight();
		int top = h * pageNumber;
		return new Rect( 0, top, w, top + h );
	}

	public void invalidateItem( int _textNumber ) {
		textView.invalidateItem(_textNumber);
	}

	final private ZensanexTextView textView;

	UnivNonScrollView(Context context, UnivTextParent _parent, PageCallbacks _javaCallbacks, int _pageNumber ) {
		super(context);
		pageNumber = _pageNumber;
		logError("Constructed.");
		textParent = _parent;
		javaCallbacks = _javaCallbacks;
		int bgColor = Color.rgb(128, 128, 0); // dark yellow
		super.setBackgroundColor( bgColor );
		// The text view reports back to this view as its text parent and is added at full size,
		// matching the exact measure in onMeasure.
		textView = new ZensanexTextView( context, this, true );
		super.addView( textView, new ViewGroup.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		// just set only active page to have top-line...
		textView.onActivePageChanged( _pageNumber == _parent.getCurrentPage() );
	}

	/**
	 * Ratio is scroll offset over the text height that can be scrolled; e.g. text 3000, view 1000,
	 * scrollY 500 gives 500/2000 = 0.25. The result is 0 when the text is not taller or nothing is
	 * scrolled, and capped at 1.
	 */
	public float getCurrentScrollRatio() 
	{
		int scrollRange = textView.getHeight() - getHeight();
	
		int currentScrollY = getScrollY();	
		return scrollRange <= 0 || currentScrollY <= 0 
			? 0
			: Math.min( (float)currentScrollY / scrollRange, 1.0f );
	}

	public void setHighlightedItemInChild( int _itemNumber ) {
		textView.setHighlightedItemInChild( _itemNumber );
	}

	public void rebuild() {
		// item numbers not intended to be accurate any more
		setHighlightedItemInChild( -1 );

		textView.rebuild();
	}
	
	// views that simply represent a page have the same size as the screen
	static public int widthOfTextInWidth( int _width ) { return _width; }
	 static public int heightOfTextInHeight( int _height ) { return _height; }
	 
	 /**
	  * The scroll ratio is read and re-applied only when earlier settings exist and their metrics
	  * differ; on the first call nothing is re-applied. New settings are stored before the text
	  * view receives them.
	  */
	 public void setDisplaySettings( ZensanexDisplaySettings _displaySettings ) {
		 if ( displaySettings != null && !displaySettings.metricsEqual( _displaySettings ) ) {
			setScrollRatio( getCurrentScrollRatio() );
		 }
		displaySettings = _displaySettings;

		textView.setDisplaySettings( _displaySettings );
	}

	 @Override
	public boolean marianAnthemVisible() {
		return textView.marianAnthemVisible();
	}

	/**
	 * Climbs getParent() while the parent is a View and returns the highest View reached; a view
	 * with no parent returns itself.
	 */
	static View ultimateAncestor( View child )
	{
		ViewParent _parent = child.getParent();
		if ( _parent instanceof View )
			return ultimateAncestor((View)_parent);
		else
			return child;
	}
	
	 /**
	  * GONE views are wrapped in parentheses, the index is shown 1-based, and bounds are window
	  * coordinates. Top-level entries (empty leader) log at info, nested ones at verbose.
	  */
	 public void logView( View view, String leader, int childNumber, int totalChildren ) {
		String beginSkip = "";	
		String endSkip = "";
		if ( view.getVisibility() == GONE ) {
			beginSkip = "(";
			endSkip = ")";
		}
				
		String className = beginSkip + view.getClass().getSimpleName();
		String description = leader + " | [" + (childNumber+1) + "/" + totalChildren + "] " + className + " " + view.getId();
		int[] windowPosition = new int[2];
		view.getLocationInWindow( windowPosition );
		String completeText = description + " (" + windowPosition[0] + "," + windowPosition[1] + ") - (" + (windowPosition[0]+view.getWidth()) + "," + (windowPosition[1]+view.getHeight()) + ")" + endSkip;
		if ( leader.isEmpty() ) {
			logInfo( completeText );
		} else {
			logVerbose( completeText );
		}
	}
	
	 // view found to be a view group, log it, unless it's our item view
	 public void logViewHierarchy( View v, String _leader, View _whereToSkipToIfReached ) {
		// Recursion stops at non-groups and at the given skip view, and each level indents its
		// leader by two spaces.
		if ( ! (v instanceof ViewGroup) ) {
			return;
		}
		if ( v == _whereToSkipToIfReached ) {
			return;
		}
		
		ViewGroup vg = (ViewGroup) v;
		for ( int i = 0; i < vg.getChildCount(); ++i ) {
			View child = vg.getChildAt( i );
			if ( child instanceof ZensanexTextView.UnivItemView ) {
				// item views are skipped
				continue;
			}
			logView( child, _leader, i, vg.getChildCount() );
			if ( child instanceof ViewGroup ) {
				logViewHierarchy( child, _leader + "  ", _whereToSkipToIfReached );
			}
		}
	}

	private int lastHeightForLogging = -1;

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// The scroll is set before layout, and the text view keeps this view's size; page 3 at
		// height 800 shows content from y 2400.
		textView.setScrollY( pageNumber * (b - t));
		textView.layout( 0, 0, r - l, b - t); // logically scroll down a page height and layout again

		// Only page 0 tracks its height, and the stored value changes only when the height does;
		// the starting -1 means the first layout always records it.
		if ( pageNumber != 0 ) return;
		
		int height = b - t;
		if ( height == lastHeightForLogging ) return;
		lastHeightForLogging = height;
	}

	/**
	 * Holds layout bounds and a probe view. When run, it logs the bounds, then the hierarchy from
	 * the probe's topmost ancestor, without descending into the probe itself.
	 */
	static class LayoutLogTask implements Runnable {
		final UnivNonScrollView owner;
		final int l, t, r, b;
		final View hierarchyProbeUp;
		LayoutLogTask(
				UnivNonScrollView aView,
				int _l, int _t, int _r, int _b,
				View _hierarchyProbeUp
		) {
			owner = aView;
			l = _l; t = _t; r = _r; b = _b;
			hierarchyProbeUp = _hierarchyProbeUp;
		}
		public void run()
		{
			owner.logInfo( "onLayout(" + l + "," + t + "," + r + "," + b + ")." );
			owner.logViewHierarchy( ultimateAncestor( hierarchyProbeUp ), "", hierarchyProbeUp );
		}
	}

	@Override
	public int convertChildToParentX(int x) {
		return x;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This view takes its size from the specs, then forces the text view to exactly that size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSize = getMeasuredWidth();
		int heightSize = getMeasuredHeight();
		
		// the text view fills the whole of this view
		measureChild( textView,
				MeasureSpec.makeMeasureSpec( widthSize, MeasureSpec.EXACTLY ),
				MeasureSpec.makeMeasureSpec( heightSize, MeasureSpec.EXACTLY )
				);
	}

	public void scrollToHighlight() {
	}

	public void setScrollRatio( float aScrollRatio ) {
		/* not implemented */
	}

}
