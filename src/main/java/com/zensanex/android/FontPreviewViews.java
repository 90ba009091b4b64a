/*
 * Lays out a colour picker over preview text: a full-size TextView, a boundary image shown only
 * while dragging, and a cursor view the user drags. The cursor position is kept as a ScaledPoint
 * and turned into hue, saturation and brightness by native Graphics routines. Touches on the
 * cursor are sorted into a tap, which shows a help dialog, or a drag, which moves the cursor by
 * the finger's offset, snaps it to the centre within a capture radius with haptic feedback, and
 * reports the new colour to the listener. setSelectedColour goes the other way without notifying.
 * Changes of position take effect only at the next layout pass, when onLayout places the cursor.
 */
package com.zensanex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FontPreviewViews extends ViewGroup implements View.OnTouchListener {

    /**
     * Saturation caps passed into the colour conversions; night mode allows the full range.
     */
    private static final double MAXIMUM_DAY_SATURATION = 0.35;
    private static final double MAXIMUM_NIGHT_SATURATION = 1.0;
    /**
     * Side of the square cursor view, converted through Utilities.devicePixels.
     */
    private static final int CURSOR_SIZE = 88;
    /**
     * A touch counts as a tap only while it stays under 200 ms and within 5 px; the distance is
     * compared squared.
     */
    private static final long MAXIMUM_DURATION_OF_TAP_IN_MILLISECONDS = 200;
    private static final int MAXIMUM_MOVE_ALLOWED_BY_TAP = 5;
    TextView textView;
    FontPreviewBoundary boundaryView;
    FontPreviewCursor cursorView;
    int cursorSize;
    Utilities.ScaledPoint scaledCursorCentre;
    double maximumSaturation;
    double brightnessToUse;
    /**
     * Raw screen coordinates at ACTION_DOWN; drag offsets are measured from these.
     */
    int panStartLocationX, panStartLocationY;
    boolean draggingCursor;
    /**
     * Cursor centre in this view's coordinates when the drag began; each move adds the finger's
     * offset to it.
     */
    Point centreAtStartOfDrag;
    /**
     * True from ACTION_DOWN until the touch exceeds either tap limit.
     */
    private boolean thisMayBeATap;
    /**
     * Capture state from the previous move, so haptic feedback fires only on entering the centre,
     * not while staying in it.
     */
    private boolean wasInCentreCaptureRange;

    void setDraggingCursor(boolean newDraggingCursor) {
        draggingCursor = newDraggingCursor;
        // The boundary is visible only during a drag.
        boundaryView.setVisibility(draggingCursor ? VISIBLE : INVISIBLE);
    }

    final int cursorCaptureRadius;

    static final int CURSOR_CAPTURE_RADIUS = 20;

    public FontPreviewViews(Context ctx) {
        super(ctx);

        textView = new TextView(ctx);
        Utilities.setPaddingScaled(textView, 20, 10, 20, 10);
        addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        boundaryView = new FontPreviewBoundary(ctx);
        addView(boundaryView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cursorSize = Utilities.devicePixels(ctx, CURSOR_SIZE);
        cursorView = new FontPreviewCursor(ctx);
        addView(cursorView, new LayoutParams(cursorSize, cursorSize));
        cursorView.setOnTouchListener(this);

        scaledCursorCentre = new Utilities.ScaledPoint(); // centre
        // Used until setSaturationForNightMode replaces it with one of the two caps.
        maximumSaturation = 0.9;
        brightnessToUse = 1;

        cursorCaptureRadius = Utilities.devicePixels(ctx, CURSOR_CAPTURE_RADIUS);

        setDraggingCursor(false);
    }

    /**
     * Changes only the cap and the cursor drawing; the cursor is not moved and the listener is not
     * called.
     */
    public void setSaturationForNightMode(boolean nightMode) {
        maximumSaturation = nightMode ? MAXIMUM_NIGHT_SATURATION : MAXIMUM_DAY_SATURATION;
        cursorView.setNightMode(nightMode);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        textView.layout(0, 0, r - l, b - t);
        boundaryView.layout(0, 0, r - l, b - t);

        // Scaling to double the size and halving after adding or subtracting cursorSize needs a
        // single integer division; if point returned x = 400 with cursorSize 88, the cursor spans
        // 156..244, centred on 200.
        Point center = scaledCursorCentre.point(2 * (r - l), 2 * (b - t));
        cursorView.layout((center.x - cursorSize) / 2, (center.y - cursorSize) / 2, (center.x + cursorSize) / 2, (center.y + cursorSize) / 2);
    }

    void setCursorCentre(Point p) {
        // Converts the pixel point to scaled form using the current size, and clamps it before any
        // colour is derived.
        scaledCursorCentre = new Utilities.ScaledPoint(getWidth(), getHeight(), p.x, p.y);
        scaledCursorCentre.clamp();

        if (delegate != null) {
            double[] colour = Graphics.HSBFromScaledPoint(scaledCursorCentre, maximumSaturation, brightnessToUse);
            delegate.onSelectedColourChanged(colour[0], colour[1], colour[2]);
        }

        // The cursor moves only when onLayout runs again.
        requestLayout();
    }

    void setSelectedColour(double h, double s, double b) {
        // The listener is not called, so setting a colour from code does not echo back as a
        // change.
        scaledCursorCentre = Graphics.ScaledPointFromHSB(h, s, b, maximumSaturation);
        scaledCursorCentre.clamp();

        requestLayout();
    }

    private static void logWarning(String message) {
        Log.w("FontPreviewViews", message);
    }

    void onTapCursor() {

        AlertDialog d = new AlertDialog.Builder(getContext())
                .setMessage("To set colours, drag the coloured four-headed arrow.")
                .setTitle("Colours")
                .setCancelable(true)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    public void setOnSelectedColourChangedListener(OnSelectedColourChangedListener listener) {
        delegate = listener;
    }

    /**
     * Squared distance from the view centre avoids a square root; with a 20 px radius, an offset
     * of (12, 16) gives 144 + 256 = 400 and counts as inside.
     */
    private final boolean inCentreCaptureRange(int newX, int newY) {


        int centreX = getWidth() / 2;
        int centreY = getHeight() / 2;
        int diffx = newX - centreX;
        int diffy = newY - centreY;
        int distance2 = diffx * diffx + diffy * diffy;
        return distance2 <= cursorCaptureRadius * cursorCaptureRadius;
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {

        // Raw coordinates stay steady while the cursor view moves under the finger, whereas
        // coordinates relative to that view would shift with it.
        int newX = (int)ev.getRawX();
        int newY = (int)ev.getRawY();

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Stops the parent intercepting the gesture, so a drag is not taken over by it.
                getParent().requestDisallowInterceptTouchEvent(true);
                thisMayBeATap = true;
                panStartLocationX = newX;
                panStartLocationY = newY;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (thisMayBeATap) {
                    // Stays a tap while under 200 ms and within 5 px; for example a move of (3, 4)
                    // gives 25, which is not above 25, so the gesture is still a tap. Once either
                    // limit is passed, it is a drag for the rest of the gesture.
                    if (ev.getEventTime() - ev.getDownTime() < MAXIMUM_DURATION_OF_TAP_IN_MILLISECONDS) {
                        int diffX = newX - panStartLocationX;
                        int diffY = newY - panStartLocationY;
                        int movement = (diffX * diffX + diffY * diffY);
                        int maximumMovement = MAXIMUM_MOVE_ALLOWED_BY_TAP * MAXIMUM_MOVE_ALLOWED_BY_TAP;
                        if (movement <= maximumMovement)
                            return true;
                    }
                    thisMayBeATap = false;
                    // Captured once, at the first move of the drag.
                    centreAtStartOfDrag = cursorView.centre();
                    setDraggingCursor(true);

                    // Starting the drag at the centre counts as already captured, so no vibration
                    // is triggered at once.
                    wasInCentreCaptureRange = inCentreCaptureRange(centreAtStartOfDrag.x, centreAtStartOfDrag.y);
                }

                final int diffX = newX - panStartLocationX;
                final int diffY = newY - panStartLocationY;
                int newCentreX = centreAtStartOfDrag.x + diffX;
                int newCentreY = centreAtStartOfDrag.y + diffY;

                int w = getWidth();
                int h = getHeight();
                int centreX = w / 2;
                int centreY = h / 2;

                boolean inCentreCaptureRange = inCentreCaptureRange(newCentreX, newCentreY);
                // Within the capture radius the cursor snaps exactly to the centre.
                if (inCentreCaptureRange) {
                    newCentreX = centreX;
                    newCentreY = centreY;
                }

                // The boundary turns to rainbow only while the cursor lies outside the centre
                // capture area.
                boundaryView.setRainbow(!inCentreCaptureRange);

                // Sends the snapped position to the listener and schedules the layout that moves
                // the cursor.
                setCursorCentre(new Point(newCentreX, newCentreY));

                if (inCentreCaptureRange && !wasInCentreCaptureRange) {
                    // The haptic call is made only on Android R or later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
                wasInCentreCaptureRange = inCentreCaptureRange;
                return true;
            }
            case MotionEvent.ACTION_UP:
                // A release while still a tap shows the help dialog; the boundary was never shown,
                // so there is nothing to hide.
                if (thisMayBeATap) {
                    onTapCursor();
                    return true;
                }
                setDraggingCursor(false);
                return true;
            // A cancelled tap does nothing; a cancelled drag hides the boundary just as a release
            // does.
            case MotionEvent.ACTION_CANCEL:
                if (thisMayBeATap)
                    return true;
                setDraggingCursor(false);
                return true;
        }
        // Other actions are consumed too, so the gesture stays with the cursor.
        return true;
    }

    interface OnSelectedColourChangedListener {
        void onSelectedColourChanged(double h, double s, double b);
    }

    /**
     * An ImageView whose bitmap is regenerated by native code whenever its laid-out size or the
     * rainbow flag changes.
     */
    static class FontPreviewBoundary extends ImageView {
        static final int BOUNDARY_THICKNESS = 5;
        final int boundaryThickness;
        boolean rainbow;
        int lastWidth, lastHeight;

        public FontPreviewBoundary(Context context) {
            super(context);
            boundaryThickness = Utilities.devicePixels(context, BOUNDARY_THICKNESS);
        }

        void setRainbow(boolean newRainbow) {
            if (rainbow == newRainbow)
                return;

            rainbow = newRainbow;
            update();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int w = right - left;
            int h = bottom - top;
            // Skips zero sizes, since Bitmap.createBitmap rejects a zero width or height.
            if (w == 0 || h == 0)
                return;
            // The bitmap is rebuilt only when the size actually changes.
            if (lastWidth == w && lastHeight == h)
                return;
            lastWidth = w;
            lastHeight = h;
            update();
        }

        void update() {
            // Uses the last laid-out size, at full brightness.
            setImageBitmap(Graphics.FontColourSelectionBoundary(lastWidth, lastHeight, boundaryThickness, rainbow, 1));
        }
    }

    /**
     * Null until a listener is set; setCursorCentre checks it before calling.
     */
    OnSelectedColourChangedListener delegate;
}
