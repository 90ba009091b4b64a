/*
 * Java entry points to native colour code: conversions between cursor positions (ScaledPoint) and
 * HSB values or Android colour ints, and pixel data for the boundary image. The public wrappers
 * unpack ScaledPoint X and Y or pack the results back. The native methods throw
 * UnsatisfiedLinkError until a library that defines them is loaded.
 */
package com.zensanex.android;

import android.graphics.Bitmap;

class Graphics {

    public static Bitmap FontColourSelectionBoundary(int width, int height, int thickness, boolean rainbow, double brightness) {
        // The array must hold width times height ARGB pixels, row by row, as Bitmap.createBitmap
        // expects.
        int[] p = FontColourSelectionBoundaryData(width, height, thickness, rainbow, brightness);
        return Bitmap.createBitmap(p, width, height, Bitmap.Config.ARGB_8888);
    }

    private static native int[] FontColourSelectionBoundaryData(int width, int height, int thickness, boolean rainbow, double brightness);

    public static Utilities.ScaledPoint ScaledPointFromHSB(double h, double s, double b, double maximumSaturation) {
        // Reads X from index 0 and Y from index 1.
        double[] p = cScaledPointFromHSB(h, s, b, maximumSaturation);
        return new Utilities.ScaledPoint(p[0], p[1]);
    }

    private static native double[] cScaledPointFromHSB(double h, double s, double b, double maximumSaturation);

    public static double[] HSBFromScaledPoint(Utilities.ScaledPoint scaledPoint, double maximumSaturation, double brightness) {
        // FontPreviewViews reads hue, saturation and brightness from indices 0, 1 and 2.
        return cHSBFromScaledPoint(scaledPoint.X, scaledPoint.Y, maximumSaturation, brightness);
    }

    private static native double[] cHSBFromScaledPoint(double x, double y, double maximumSaturation, double brightness);

    public static native int AndroidColourFromHSB(double h, double s, double b);

    public static int AndroidColourFromScaledPoint(Utilities.ScaledPoint scaledPoint, double maximumSaturation, double brightness) {
        return cAndroidColourFromScaledPoint(scaledPoint.X, scaledPoint.Y, maximumSaturation, brightness);
    }

    private static native int cAndroidColourFromScaledPoint(double x, double y, double maximumSaturation, double brightness);
}
