/*
 * Frames one page of a text: a UnivNonScrollView set inside fixed pixel margins, plus a PageNoView
 * label in the bottom strip reading "Page n of m". As the inner view's UnivTextParent, it adds the
 * inner view's offset when converting coordinates upward, and passes actions on to PageCallbacks
 * or its own text parent. Paging, highlight, rebuild and settings calls go down to the inner view.
 * Touches on the frame pass through a GestureDetector, and a confirmed single tap becomes a
 * horizontal ratio sent to the text parent. onMeasure removes the margins before measuring the
 * inner view, and onLayout places it inside them with the label in the bottom 100 pixels.
 */
package com.zensanex.android;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class UnivPageView extends ViewGroup implements ZensanexContainer, UnivTextParent
{
	private void logDebug(String _message)
	{
		Log.d( "UnivPageView." + pageNumber, _message );
	}
	
	private void logInfo(String _message)
	{
		Log.i( "UnivPageView." + pageNumber, _message );
	}

	static final boolean dummyFalse = false;
	
	/**
	 * Margins in pixels: 20 on each side, 40 on top and 160 at the bottom, so the bottom margin
	 * also holds the page-number strip.
	 */
	static final int leftAndRightEdges = 20;
	static final int topEdge = 40;
	static final int bottomEdge = 40+120;
	
	// page number takes up the bottom strip
	static final int pageNumberUpFromBottom = 100;
	
	final int pageNumber;

	private final UnivNonScrollView child;
	private final UnivTextParent textParent;
	private final PageCallbacks javaCallbacks;

	/**
	 * Without a text parent the first page is reported.
	 */
	public int getCurrentPage() {
		if ( textParent != null )
			return textParent.getCurrentPage();
		else
			return 0;
	}

	public void onPaging() {
		if ( child != null )
			child.onPaging();
	}
	public void onPagingEnded() {
		if ( child != null )
			child.onPagingEnded();
	}

	public void presentDialogFragment( DialogFragment _aFragment, String _tag ) {
		javaCallbacks.presentDialogFragment( _aFragment, _tag );		
	}

	/**
	 * The child gets the combined offset getTop()+_t, and the label's top and bottom use the same
	 * frame; at offset 0 with page height 1000 the label part is "(900:1000)".
	 */
	public String reportTopAndBottom( int _t ) {
		String leader = "(" + (getTop()+_t) +" ";
		leader += child.reportTopAndBottom(getTop()+_t);
		String pageNo = "(" + (pageNumberView.getTop()+_t+getTop()) +":"+ (pageNumberView.getBottom()+_t+getTop()) + ")";
		return leader + pageNo + " " + (getBottom()+_t) + ")";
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
	 * The caller's last argument is replaced by this page's number.
	 */
	public void openBlueArrowMenuToParentW( BlueMenuData _data, int _x, int _y, int _dummy ) {
		textParent.openBlueArrowMenuToParentW( _data, _x, _y, pageNumber );
	}
	public int convertChildToParentY( int y ) {
		// The inner view's position in the frame is added; after onLayout it sits at (20, 40), so
		// a child y of 10 reaches the parent as 50.
		return textParent.convertChildToParentY( y + child.getTop() );
	}
	public int convertChildToParentX( int x ) {
		return textParent.convertChildToParentX( x + child.getLeft() );
	}
	public Rect visiblePartOfChild() {
		// need to return current scroll position and size
		int left = getScrollX();
		int top = getScrollY();
		int w = getWidth();
		int h = getHeight();
		return new Rect( left, top, left + w, top + h );
	}

	public void setHighlightedItemInParent( int _itemNumber ) {
		textParent.setHighlightedItemInParent( _itemNumber );
	}
	private ZensanexDisplaySettings displaySettings;

	public void invalidateItem(int _textNumber) {
		child.invalidateItem( _textNumber );
	}

	final private PageNoView pageNumberView;

	public void activePageChanged() {
		if ( child != null )
			child.onActivePageChanged();
	}

	UnivPageView( Context context, UnivTextParent _parent, PageCallbacks _javaCallbacks, int _pageNumber, int _pageCount ) {
		super(context);
		
		pageNumberView = new PageNoView( context, _pageNumber );
		pageNumberView.setNumberOfPages( _pageCount );
		
		pageNumber = _pageNumber;
		javaCallbacks = _javaCallbacks;
		textParent = _parent;
		// The inner view is added before the label, so it is child 0 and the label child 1.
		child = new UnivNonScrollView( context, this, _javaCallbacks, _pageNumber );
		super.addView( child );
		super.addView( pageNumberView );

		int bgColor = Color.rgb(255, 128, 128); // pink
		super.setBackgroundColor( bgColor );
		
		// have a GestureDetector set up to use with onTouchEvent
		
		final GestureDetector gd = new GestureDetector(
			getContext(),
			new GestureDetector.SimpleOnGestureListener() {
			public boolean onSingleTapConfirmed(MotionEvent e) {
				logDebug("GestureDetector::onSingleTapConfirmed" );
				return onSingleClick(e.getX(), e.getY());
			}
			// Returning true on down matters: the touch listener returns the detector's result,
			// and a gesture whose down event is not consumed gets no further events, so no single
			// tap could be confirmed.
			public boolean onDown(MotionEvent e) {
				logDebug( "onDown " + e.getX() + "," + e.getY() );
				return true; // consume
			}
			} );

		// Every touch on the frame passes through the detector, whose result says whether the
		// event was consumed.
		super.setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return gd.onTouchEvent(event);
					}
				}
				);
	}
	
	void setNumberOfPages( int _nPages ) {
		pageNumberView.setNumberOfPages( _nPages );
	}
	
	static class PageNoView extends TextView {
		private void logDebug(String _message)
		{
			Log.d( "PageNoView", _message );
		}

		final int pageNumber; 
		
		PageNoView(Context _context, int _pageNumber) {
			super(_context);
			super.setGravity( Gravity.CENTER_HORIZONTAL );
			pageNumber = _pageNumber;
		}
		
		void setNumberOfPages( int _nPages ) {
			// The number shown is 1-based: page 0 of 12 reads "Page 1 of 12".
			super.setText( "Page " + (pageNumber+1) + " of " + _nPages );
		}
		
		public void setDisplaySettings( ZensanexDisplaySettings _displaySettings ) {
			// Text colour is the per-channel average of background and foreground; e.g. white on
			// black gives (127,127,127). Font size is four fifths of the setting converted to
			// pixels, then rounded: 20 px becomes 16.
			int bgColour = _displaySettings.backgroundColour();
			super.setBackgroundColor( bgColour );
			int fgColour = _displaySettings.foregroundColour();
			int newColour = 
					Color.rgb( 
							(Color.red( bgColour ) + Color.red( fgColour )) / 2, 
							(Color.green( bgColour ) + Color.green( fgColour )) / 2, 
							(Color.blue( bgColour ) + Color.blue( fgColour )) / 2
						);
			super.setTextColor( newColour );

			float fontSize72 = _displaySettings.getFontSize72();
			float pixelsFontSize = Utilities.pixelsFromPoints( getContext(), fontSize72 ) * 4.0f / 5.0f;
			int roundedPixelFontSize = Math.round( pixelsFontSize );
			super.setTextSize( TypedValue.COMPLEX_UNIT_PX, roundedPixelFontSize );
		}
		
		@Override
		public void onLayout( boolean changed, int _l, int _t, int _r, int _b ) {
			super.onLayout(changed, _l, _t, _r, _b);
			int location[]=new int[2];
			getLocationInWindow(location);
		}

	}
	
	/**
	 * Only x is used. It is shifted by this page's left edge less the parent's horizontal scroll,
	 * then divided by width; e.g. x 300, left 1080, parent scroll 1080, width 1080 gives about
	 * 0.28. With no parent the scroll counts as 0.
	 */
	boolean onSingleClick( float _x, float _y ) {
		View p = (View) getParent();
		float parentScrollX = p != null ? p.getScrollX() : 0;
		float xLocalRatio = (_x - (getLeft()-parentScrollX)) / getWidth();
		return textParent.singleClickToParent( xLocalRatio, false );
	}
	
	public float getCurrentScrollRatio() {
		return child.getCurrentScrollRatio();
	}
	public void setHighlightedItemInChild( int _itemNumber ) {
		child.setHighlightedItemInChild( _itemNumber );
	}

	public void rebuild() {
		child.rebuild();
	}
	
	/**
	 * Text area is the page size less the margins: width 1080 gives 1040 and height 1920 gives
	 * 1720.
	 */
	public static int widthOfTextInWidth( int _width ) { return UnivNonScrollView.widthOfTextInWidth( _width ) - (leftAndRightEdges*2); }
	 public static int heightOfTextInHeight( int _height ) { return UnivNonScrollView.heightOfTextInHeight( _height ) - (topEdge + bottomEdge); }
	 
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST and EXACTLY specs are shrunk by the margins, and UNSPECIFIED ones are passed
		// through unchanged. This frame then takes the child's size plus the margins, so exact
		// 1080x1920 measures the child at 1040x1720 and keeps 1080x1920. The label gets exactly
		// the child's width and at most 100 pixels of height.
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		// leave room for the edges around the child
		// Measure Width
		int measuredWidth =
				  widthMode == MeasureSpec.AT_MOST
				  ? View.MeasureSpec.makeMeasureSpec( widthSize - (leftAndRightEdges * 2), MeasureSpec.AT_MOST )
				  : widthMode == MeasureSpec.EXACTLY
				  ? View.MeasureSpec.makeMeasureSpec( widthSize - (leftAndRightEdges * 2), MeasureSpec.EXACTLY )
				  : widthMeasureSpec;
		// Measure Height
		int measuredHeight =
				  heightMode == MeasureSpec.AT_MOST 
				  ? View.MeasureSpec.makeMeasureSpec( heightSize - (topEdge + bottomEdge), MeasureSpec.AT_MOST)
				  : heightMode == MeasureSpec.EXACTLY
				  ? View.MeasureSpec.makeMeasureSpec( heightSize - (topEdge + bottomEdge), MeasureSpec.EXACTLY)
				  : heightMeasureSpec;
		child.measure( measuredWidth, measuredHeight );
		int childWidth = child.getMeasuredWidth();
		int width_needed = childWidth + leftAndRightEdges * 2;
		int height_needed = child.getMeasuredHeight() + topEdge + bottomEdge;
		setMeasuredDimension( width_needed, height_needed );
		pageNumberView.measure( 
				  MeasureSpec.makeMeasureSpec( childWidth, MeasureSpec.EXACTLY ),
				  MeasureSpec.makeMeasureSpec( pageNumberUpFromBottom, MeasureSpec.AT_MOST)
				  );
	}

	@Override
	public void onLayout( boolean change, int _l, int _t, int _r, int _b ) {
		// The child sits inside the margins, and the label spans the full width over the last 100
		// pixels.
		child.layout( leftAndRightEdges, topEdge, _r - _l - leftAndRightEdges, _b - _t - bottomEdge );

		// page number sits in the bottom strip
		pageNumberView.layout( 
				0,
				_b - _t - pageNumberUpFromBottom,
				_r - _l,
				_b - _t
				);
	}

	public void setScrollRatio( float aScrollRatio ) {
		child.setScrollRatio( aScrollRatio );
	}

	 public void setDisplaySettings( ZensanexDisplaySettings _displaySettings ) {
		 // The inner view is updated first, then the frame background, then the label's colours
		 // and font size.
		 child.setDisplaySettings( _displaySettings );

		 int bgColour = _displaySettings.backgroundColour();
		 super.setBackgroundColor( bgColour );
		 pageNumberView.setDisplaySettings( _displaySettings );
	}

	public void scrollToHighlight() {
		child.scrollToHighlight();
	}

	@Override
	public boolean marianAnthemVisible() {
		return child.marianAnthemVisible();
	}

}
