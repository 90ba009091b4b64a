/*
 * Draws a text selection as translucent highlight child views plus two draggable lollipop handles
 * over a ZensanexTextView, and turns touches on it into taps, long presses and handle drags. The
 * parent hands in rectangles through setRectangles. adjustRectangles, which also runs on every
 * layout, keeps one child per rectangle that overlaps this view's vertical span, puts the start
 * handle on the first rectangle and puts the end handle on the last. In onTouchEvent, a down near
 * a handle hands every later event to onLollydragTouchEvent, which reports handle positions to the
 * parent. Any other down posts two timers for long and very long presses, and an up before either
 * fires clears the selection unless the finger moved past the touch slop. The selection itself
 * lives in ZensanexState.state.selectedRange, which a drag saves and restores on cancel.
 */
package com.zensanex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

class UnivTextRangeView extends ViewGroup {
    private static void logDebug(String s) { Log.d("TextRangeView", s); }
    private static void logInfo(String s) { Log.i("TextRangeView", s); }
    private static void logWarning(String s) { Log.w("TextRangeView", s); }
    private static void logError(String s) { Log.e("TextRangeView", s); }
    private void logVerbose(String s) { Log.v("TextRangeView", s); }
	static final boolean SHOW_TEST_RECTANGLES = false;
    /**
     * Receives long presses, handle drags and menu hiding; every point sent to it has this view's
     * getLeft() and getTop() added.
     */
    private final ZensanexTextView parent;
	/**
	 * Selection rectangles in the space of getTop(), so subtracting getTop() moves them into this
	 * view's space; an empty array means nothing is shown.
	 */
	Rect [] rectangles;
	/**
	 * Highlight children for the rectangles that overlap this view, packed from index 0 in
	 * rectangle order.
	 */
	View rectangleViews[];
	View subview;
	int scrollY;
	final Context context;
    Lollipop startLolly, endLolly;
    private float touchSlop;

	/**
	 * Hooks called from LongPressListener; here they only log.
	 */
	void onLongPress() {
		logWarning("onLongPress");
	}
	
	void onVeryLongPress() {
		logWarning("onVeryLongPress");
	}

    private LongPressListener longPressListener;
    public UnivTextRangeView(Context context, ZensanexTextView parent) {
		super(context);
        this.context = context;
        this.parent = parent;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        startLolly = new Lollipop(context, false /* isEnd */);
        endLolly = new Lollipop(context, true /* isEnd */);
        // The handles are added first; adjustRectangles brings them to the front so they draw over
        // highlight views added later.
        addView(startLolly);
        addView(endLolly);
        rectangleViews = new View[0];
        rectangles = new Rect[0];
        scrollY = 0;
        longPressListener = new LongPressListener();
	}

    /**
     * onTouchEvent consumes nothing while this is false.
     */
    public boolean isDisplaying() {
        return rectangles.length > 0;
    }
	
	/**
	 * Lays out highlights and handles at once instead of waiting for a layout pass.
	 */
	public void setRectangles(Rect [] rectangles) {
		this.rectangles = rectangles;
		adjustRectangles();
	}
	
	/**
	 * With no rectangles the result is an empty Rect at (0, -getTop()).
	 */
	public Rect overallRectangles() {
		Rect answer = new Rect();
		if (rectangles != null) {
			for (int i=0; i<rectangles.length; i++) answer.union(rectangles[i]);
		}
		answer.offset(0, -getTop());
		return answer;
	}
	
    /**
     * Down time of the current press, set to 0 when it ends or is cancelled by slop or
     * ACTION_CANCEL; the long-press timers compare against it.
     */
    private long startingTime = 0;
    private float startingX, startingY;

    /**
     * Seconds, multiplied by 1000 for postDelayed: 1000 ms for a long press and 3000 ms for a very
     * long one.
     */
    private static final float LONG_PRESS_DURATION = 1f;
    private static final float VERY_LONG_PRESS_DURATION = 3f;
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by either timer so the following ACTION_UP is not also reported as a tap.
     */
    private boolean haveSentLongPress;

    /**
     * A long press stores its down time and posts a 2000 ms check that calls onVeryLongPress only
     * if lastDown still holds that time, i.e. no tap up or newer long press came in between.
     */
    class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        final Handler handler = new Handler(Looper.getMainLooper());
        long lastDown;

        @Override public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override public boolean onSingleTapUp(MotionEvent e) {
            logWarning("inner onSingleTapUp "+e.toString());
            lastDown = 0;
            return true;
        }

        @Override public void onLongPress(final MotionEvent e) {
            long lastDownOfLongPress = lastDown = e.getDownTime();
            final LongPressListener myself = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (myself.lastDown != lastDownOfLongPress)
                        return;
                    onVeryLongPress();
                }
            }, 2000);

            UnivTextRangeView.this.onLongPress();
        }
    }


	/**
	 * Offset from the handle centre to the first touch, kept for the whole drag so the handle
	 * keeps the same offset under the finger instead of jumping to it.
	 */
	private float dxFirstTouchFromLollyCentre, dyFirstTouchFromLollyCentre;
	
	/**
	 * Handle drawn as a thin vertical bar with a round blob, above the bar for the start handle
	 * and below it for the end handle.
	 */
	static class Lollipop extends View {
		static final float WIDTH_OF_BAR = 2f;
		static final float RADIUS_OF_BLOB = 5f;
		static final float DIAMETER_OF_BLOB = 2 * RADIUS_OF_BLOB;
		static final float BLOB_OVERLAP = 1f;
		RectF barRectInBounds = new RectF(0, 0, 0, 0);
		float blobCentreInBounds_x, blobCentreInBounds_y;
		final boolean isEnd;
		enum Which {NONE, STARTING, ENDING}
		final Which which;      // redundant wrt isEnd
		final Paint paint;
		private static void logDebug(String s) { Log.d("Lollipop", s); }
		private static void logInfo(String s) { Log.i("Lollipop", s); }
		private static void logWarning(String s) { Log.w("Lollipop", s); }
		private static void logError(String s) { Log.e("Lollipop", s); }
		private static void logVerbose(String s) { Log.v("Lollipop", s); }
		public Lollipop(Context context, boolean isEnd) {
			super(context);
			this.isEnd = isEnd;
			this.which = isEnd ? Which.ENDING : Which.STARTING;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffcc1900);
		}
		/**
		 * Integer division on int bounds, then widened to float.
		 */
		public float getCentreX() { return (getLeft() + getRight()) / 2; }
		public float getCentreY() { return (getTop() + getBottom()) / 2; }
		public float getAnchorX() { return getLeft() + blobCentreInBounds_x; }
		public float getAnchorY() { return getTop() + blobCentreInBounds_y; }
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawRect(barRectInBounds, paint);
            canvas.drawCircle(blobCentreInBounds_x, blobCentreInBounds_y, RADIUS_OF_BLOB, paint);
        }
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
        }
        /**
         * Puts the bar from y to y+height, its 2-pixel width just left of x for the start handle
         * and just right of x for the end handle, with the blob overlapping the bar's far end by
         * one pixel. The bounds are 10 wide and height+18 tall. Example: x=100, y=50 and height=20
         * on the start handle give bounds (94, 41, 104, 79), a bar at 4..6 by 9..29 inside them,
         * blob centre (5, 5) and anchor (99, 46).
         */
        void placeAt(float x, float y, float height) {
            float barLeftX, barRightX, barTopY, barBottomY;

            barRectInBounds.left = RADIUS_OF_BLOB - WIDTH_OF_BAR / 2;
            barRectInBounds.right = RADIUS_OF_BLOB + WIDTH_OF_BAR / 2;
            barRectInBounds.top = DIAMETER_OF_BLOB - BLOB_OVERLAP;
            barRectInBounds.bottom = barRectInBounds.top + height;

            barLeftX = x - RADIUS_OF_BLOB;
            barRightX = x + RADIUS_OF_BLOB;
            barTopY = y - (DIAMETER_OF_BLOB - BLOB_OVERLAP);
            barBottomY = height + barTopY + 2 * (DIAMETER_OF_BLOB - BLOB_OVERLAP);
            if (isEnd) {
                barLeftX += BLOB_OVERLAP;
                barRightX += BLOB_OVERLAP;
                blobCentreInBounds_y = barRectInBounds.bottom + (RADIUS_OF_BLOB - BLOB_OVERLAP);
            } else {
                barLeftX -= BLOB_OVERLAP;
                barRightX -= BLOB_OVERLAP;
                blobCentreInBounds_y = barRectInBounds.top - (RADIUS_OF_BLOB - BLOB_OVERLAP);
            }

            blobCentreInBounds_x = (barRectInBounds.left + barRectInBounds.right) / 2;
            layout((int) barLeftX, (int) barTopY, (int) barRightX, (int) barBottomY);
        }
	}
	
	/**
	 * Picks the handle with the nearer bounds centre, with ties going to the end handle. Returns
	 * null if even that one is farther than Utilities.devicePixels(this, 48). Touch and handle
	 * bounds are both in this view's space.
	 */
	Lollipop lollyAt(float x, float y) {
		if (startLolly == null || endLolly == null) return null;
		/* find the distance between the touch and the centre of each lollipop */
		float startX = startLolly.getCentreX(), startY = startLolly.getCentreY();
		float endX = endLolly.getCentreX(), endY = endLolly.getCentreY();
		double distanceToStart = Math.hypot(x - startX, y - startY),
			   distanceToEnd   = Math.hypot(x - endX,   y - endY);
		Lollipop which;
		double distance;
		if (distanceToStart < distanceToEnd) { 
			which = startLolly;
			distance = distanceToStart;
		} else {
			which = endLolly;
			distance = distanceToEnd;
		}
		float thresholdDistance = Utilities.devicePixels(this, 48);
		return distance > thresholdDistance ? null : which;
	}
	
	private boolean onLollydragTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
	    case MotionEvent.ACTION_DOWN:
	    	// Stops ancestors from taking over the gesture while the handle moves.
	    	getParent().requestDisallowInterceptTouchEvent(true);
	    	dxFirstTouchFromLollyCentre = startingX - lollyBeingDragged.getCentreX();
	    	dyFirstTouchFromLollyCentre = startingY - lollyBeingDragged.getCentreY();
	    	logDebug("startingX="+startingX+" startingY=" +startingY+" dx=" + dxFirstTouchFromLollyCentre+" dy="+dyFirstTouchFromLollyCentre);
	    	// Saved so that ACTION_CANCEL can put the selection back.
	    	rangeBeforeStartOfLollyDrag = ZensanexState.state.selectedRange.get();
	    	break;
	    case MotionEvent.ACTION_UP:
	    	parent.afterLollyDrag();
	        lollyBeingDragged = null;
	    	break;
	    case MotionEvent.ACTION_MOVE:
	    	// Subtracting the grab offset gives where the handle centre should go, and
	    	// getLeft()/getTop() move it to the parent's space. Example: a grab 3 px right of
	    	// centre, a finger at x=103 and getLeft()=10 send x=110.
	    	float x = dxFirstTouchFromLollyCentre, y = dyFirstTouchFromLollyCentre;
	    	final float finger_x = event.getX(),
	    				finger_y = event.getY()+this.getTop();
	    	parent.onLollyDrag(lollyBeingDragged, finger_x - x + this.getLeft(), finger_y - y);
	    	break;
case MotionEvent.ACTION_CANCEL:
    // A cancelled drag restores the range saved at ACTION_DOWN and skips afterLollyDrag.
    ZensanexState.state.selectedRange.set(rangeBeforeStartOfLollyDrag);
    lollyBeingDragged = null;
	break;
	    }
		return true;
	}
	
	Lollipop lollyBeingDragged = null;
	private Text8.Range rangeBeforeStartOfLollyDrag;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (!isDisplaying()) return false;
        // Once a drag starts, every event goes to the drag handler until up or cancel clears
        // lollyBeingDragged.
        if (lollyBeingDragged != null) {
        	return onLollydragTouchEvent(event);
        }
        Lollipop lolly;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                parent.hideMenu();
                startingX = event.getX();
                startingY = event.getY();
                startingTime = event.getDownTime();
                haveSentLongPress = false;
                lollyBeingDragged = null;
                // A down near a handle starts a drag, and no long-press timers are posted.
                if ((lolly = lollyAt(startingX, startingY)) != null) {
                	lollyBeingDragged = lolly;
                	return onLollydragTouchEvent(event);
                }

                // Both timers capture this down time. If the press stays within slop, the first
                // fires at 1000 ms and the second at 3000 ms, so a held press reports long and
                // then very long.
                final long lastDownOfLongPress = startingTime;
                final UnivTextRangeView myself = this;
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        // A later ACTION_DOWN, an up, a cancel or a slop move changes
                        // startingTime, so a timer from an older press returns here without
                        // firing, and leaves a later press's tap alone.
                        if (myself.startingTime != lastDownOfLongPress)
                            return;
                        haveSentLongPress = true;
                        onLongishClick(startingX, startingY, false /* veryLong */);
                    }
                }, (long)(LONG_PRESS_DURATION * 1000));

                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (myself.startingTime != lastDownOfLongPress)
                            return;
                        haveSentLongPress = true;
                        onLongishClick(startingX, startingY, true /* veryLong */);
                    }
                }, (long)(VERY_LONG_PRESS_DURATION * 1000));
                return true;
            case MotionEvent.ACTION_UP:
                // A tap counts only if the press was not cancelled and no long press fired.
                // Zeroing startingTime afterwards also disarms any pending timer.
                if (startingTime != 0  &&  !haveSentLongPress) {
                    onSingleTap();
                }
                startingTime = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startingTime != 0) {
                    float x = event.getX(), y = event.getY();
                    // Squared distances avoid a square root. Example: with touchSlop 8, a move of
                    // (6, 6) gives 72 > 64, which cancels the press.
                    double distanceSquared = (x - startingX) * (x - startingX) +
                                             (y - startingY) * (y - startingY);
                    if (distanceSquared > touchSlop * touchSlop) {
                        startingTime = 0;       // cancel
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                startingTime = 0;       // cancel
                return true;
        }
        return true;
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }
	
	/**
	 * Adding getLeft()/getTop() converts the point from this view's space to the parent's.
	 */
	void onLongishClick(float x, float y, boolean veryLong) {
		logDebug((veryLong ? "VeryLongClick" : "LongClick") + " " + x + "+" + getLeft() + "=" + (getLeft() + x) + ", " + y + "+" + getTop() + "=" + (getTop() + y));
        parent.onLongPress(x + getLeft(), y + getTop(), veryLong);
	}
	
	void onSingleTap() {
		logDebug("Single tap");
        ZensanexState.state.selectedRange.clear();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		adjustRectangles();
	}
	
	public void layout(int l, int t, int r, int b, int scrollY) {
		this.scrollY = scrollY;
		layout(l, t, r, b);
	}

    /**
     * Only rectangles with top < getBottom() and bottom > getTop() get a view, laid out with
     * getTop() subtracted. Old views are reused by packed index, new ones are added where the old
     * array ends or holds null, and leftovers past the last reused index are removed.
     */
    private void adjustRectangles() {
        int t = getTop(), b = getBottom();
        int n_old = rectangleViews.length, n_new = rectangles.length;
        View newRectangleViews[] = new View[n_new];
        int j = 0;
        for (int i=0; i<n_new; i++) {
            final boolean overlaps = rectangles[i].top < b && rectangles[i].bottom > t;
            if (overlaps) {
                // The assignment inside the condition copies the old view before it is tested for
                // null.
                if (j >= n_old || (newRectangleViews[j] = rectangleViews[j]) == null) {
                    newRectangleViews[j] = new View(context);
                    newRectangleViews[j].setBackgroundColor(Color.argb(0x33, 0xcc, 0x19, 0x00));
                    addView(newRectangleViews[j]);
                }
                newRectangleViews[j].layout(rectangles[i].left, rectangles[i].top - t, rectangles[i].right,
                        rectangles[i].bottom - t);
                j++;
            }
        }
        // old views beyond those reused are no longer needed
        for (int i=j; i<rectangleViews.length; i++) {
            if (rectangleViews[i] != null)
                removeView(rectangleViews[i]);
        }
        rectangleViews = newRectangleViews;
        // The handles use the first and last rectangles even when those lie outside this view's
        // span, and both are hidden when there are none.
        if (n_new <= 0) {
            startLolly.setVisibility(View.INVISIBLE);
            endLolly.setVisibility(View.INVISIBLE);
        } else {
            startLolly.placeAt(rectangles[0].left, rectangles[0].top - t,
                    rectangles[0].bottom - rectangles[0].top);
            endLolly.placeAt(rectangles[n_new - 1].right, rectangles[n_new - 1].top - t,
                    rectangles[n_new - 1].bottom - rectangles[n_new - 1].top);
            startLolly.setVisibility(View.VISIBLE);
            endLolly.setVisibility(View.VISIBLE);
            bringChildToFront(startLolly);
            bringChildToFront(endLolly);
        }
    }
	
}
