/*
 * Holds a fixed ascending table of font sizes in 72nds of an inch, derived from pixel sizes at 150
 * ppi. It maps between sizes and table indices and clamps out-of-range indices to the ends.
 */
package com.zensanex.android;

class TextSizes {
    private static final float iOSppi = 150f;

    public static float defaultSizeIn72nds() {
        return size(17);
    }

    static final float[] in72nds = new float[] {
            size(9.6),
            size(12.0),
            size(14.0),
            size(17.0),
            size(18.5),
            size(20.0),
            size(24.0),
            size(28.0),
            size(35.0),
            size(44.0),
            size(56.0),
            size(84.0)
    };

    public static int count(){
        return in72nds.length;
    }

    public static float sizeIn72ndsAt(int i) {
        if (i<0) i=0;
        if (i>=in72nds.length) i=in72nds.length-1;
        return in72nds[i];
    }

    public static int nearestIndex(double size) {
        // Returns the index of the nearest size, comparing logarithmically.
        int n = in72nds.length;
        for (int i=0; i<n-1; i++) {
            // Comparing the square with the neighbours' product tests size against their geometric
            // mean. Between 8.2 and 8.9 the cut is about 8.54, so 8.5 gives index 3.
            if (size*size < in72nds[i]*in72nds[i+1]) {
                return i;
            }
        }
        return n-1;
    }

    @SuppressWarnings("SameParameterValue")
    public static float nearestSizeIn72nds(float fontSize) {
        return sizeIn72ndsAt(nearestIndex(fontSize));
    }

    public static double in160ths(float size) {
        // Reverses size(): 8.2 gives 17.1, not 17, because both directions round.
        return ((int)(size/72.*iOSppi*10.+.5))/10.;
    }

    private static float size(double pixels) {
        // Converts pixels at iOSppi to 72nds of an inch, rounded to tenths.
        return ((int)((pixels*720. + iOSppi/2)/iOSppi))/10f;
    }
}
