/*
 * Draws the colour cursor as a diagonal cross, black by day and orange at night, with four
 * coloured triangles pointing out towards the corners. Positions are given as ScaledPoint values
 * and turned into pixels by point(w, h) for the canvas size. Each triangle takes its colour from
 * Graphics.AndroidColourFromScaledPoint at its corner (±1, ±1), and changing night mode
 * invalidates the view so onDraw runs again.
 */
package com.zensanex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

class FontPreviewCursor extends View {

    /**
     * Offset of the cross ends and of each triangle tip from the centre, in scaled units.
     */
    static final double SCALE_DOWN = 0.5;

    boolean nightMode = false;
    /**
     * Pixels for one unit from Utilities.devicePixels; the stroke drawn is twice this.
     */
    int devicePixelsPerPixel = 0;

    public FontPreviewCursor(Context ctx) {
        super(ctx);
        devicePixelsPerPixel = Utilities.devicePixels(ctx, 1);
    }

    /**
     * Built from getLeft and getTop, so the point is in the parent's coordinates; FontPreviewViews
     * reads it when a drag begins.
     */
    Point centre() {
        return new Point(getLeft() + getWidth() / 2, getTop() + getHeight() / 2);
    }

    void setNightMode(boolean newNightMode) {
        // Returns early when nothing changes, so no redundant redraw.
        if (nightMode == newNightMode)
            return;

        nightMode = newNightMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int h = canvas.getHeight();
        int w = canvas.getWidth();

        canvas.drawColor(Color.TRANSPARENT);

        int cursorColour = nightMode ? Color.rgb(255, 128, 0) : Color.rgb(0, 0, 0);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(2 * devicePixelsPerPixel);

        double scaledShellSize = SCALE_DOWN;

        // The paint is shared with drawTriangle, which overwrites its colour, so the cursor colour
        // is set here before the cross is drawn on every pass.
        p.setColor(cursorColour);
        Point bottomLeft = new Utilities.ScaledPoint(-scaledShellSize, -scaledShellSize).point(w, h);
        Point topRight = new Utilities.ScaledPoint(scaledShellSize, scaledShellSize).point(w, h);
        // The two lines join (-0.5,-0.5) to (0.5,0.5) and (-0.5,0.5) to (0.5,-0.5), crossing at
        // the centre.
        canvas.drawLine(bottomLeft.x, bottomLeft.y, topRight.x, topRight.y, p);
        canvas.drawLine(bottomLeft.x, topRight.y, topRight.x, bottomLeft.y, p);

        // One call per quadrant; the signs mirror the same triangle into each corner.
        drawTriangle(canvas, p, 1, 1);
        drawTriangle(canvas, p, 1, -1);
        drawTriangle(canvas, p, -1, 1);
        drawTriangle(canvas, p, -1, -1);
    }

    void drawTriangle(Canvas canvas, Paint p, float signX, float signY) {

        //
        //    Points are:
        //
        //          .   (shoulder)
        //       .     . (leg 1)
        //    .           . (elbow)
        //       .     . (leg 2)
        //          .   (shoulder)

        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // The tip sits at (±0.5, ±0.5), matching the ends of the cross.
        double shoulderSizeX = SCALE_DOWN * signX;
        double shoulderSizeY = SCALE_DOWN * signY;
        double legSize = 0.2;
        double legSizeX = legSize * signX;
        double legSizeY = legSize * signY;

        // The two base corners are the tip offset sideways by the leg vector, then halved towards
        // the centre; for signs (1,1) they are (0.35, 0.15) and (0.15, 0.35) against a tip at
        // (0.5, 0.5).
        double innerPointScale = 0.5;

        Point bottomLeft =
                new Utilities.ScaledPoint(shoulderSizeX, shoulderSizeY)
                        .point(w, h);

        Point midLeft =
                new Utilities.ScaledPoint(innerPointScale * (shoulderSizeX + legSizeY),
                                innerPointScale * (shoulderSizeY - legSizeX))
                        .point(w, h);

        Point topRight =
                new Utilities.ScaledPoint(innerPointScale * (shoulderSizeX - legSizeY),
                                innerPointScale * (shoulderSizeY + legSizeX))
                        .point(w, h);

        Path triangle = new Path();
        triangle.setFillType(Path.FillType.EVEN_ODD);

        // Full saturation and 0.75 brightness at the quadrant's corner, so each triangle shows the
        // colour found in its direction.
        p.setColor(Graphics.AndroidColourFromScaledPoint(new Utilities.ScaledPoint(signX, signY), 1, 0.75));
        triangle.moveTo(bottomLeft.x, bottomLeft.y);
        triangle.lineTo(midLeft.x, midLeft.y);
        triangle.lineTo(topRight.x, topRight.y);
        triangle.close();
        canvas.drawPath(triangle, p);
    }
}
