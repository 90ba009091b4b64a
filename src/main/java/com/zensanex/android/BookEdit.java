/*
 * Native getters and setters for the selected frequency and hour indexes, plus an active switch.
 */
package com.zensanex.android;

class BookEdit
{
    public static native int getFrequencyIndex();
    public static native void setFrequencyIndex(int index);

    public static native int getHourIndex();
    public static native void setHourIndex(int index);
    public static native boolean setActive(boolean active);
}
