/*
 * Declares the native bridge to the book engine: catalogue, price and purchase data, frequency and
 * hour names, and per-item queries and actions addressed by an index and subindex pair. Actions
 * such as goToNextPage, goToChapter and closeBook change state held on the native side, and the
 * Java callers in BookControlBarView then report the change through ZensanexState.
 * getBookStatusesAsString and setBookStatusesFromString move that state in and out as a single
 * string.
 */
package com.zensanex.android;

class Books
{

    public static native String [] allPurchasableSKUs();

    public static native String [] namesOfFrequencies();
    public static native String [] namesOfHours();

    public static native String bookIdentifierOfItem(int index, int subindex);
    public static native String bookTitle(int index, int subindex);
    public static native String [] menuEntries(int index, int subindex);
    public static native int chapterNumber(int index, int subindex);

    public static native void goToChapter(
        int index, int subindex, int chapterNumber);
    public static native void goToNextPage(int index, int subindex);
    public static native void goToPreviousPage(int index, int subindex);

    public static native boolean backButtonVisible(int index, int subindex);
    public static native boolean menuButtonVisible(int index, int subindex);
    public static native boolean nextButtonVisible(int index, int subindex);

    public static native String [] catalogue();
    public static native String getBookStatusesAsString();
    public static native void setBookStatusesFromString(String statuses);
    /**
     * The top bar's back-menu path passes false, and the end-of-book dialog passes true.
     */
    public static native void closeBook(int index, int subindex,
        boolean logicalBottomBar);
    public static native void setPurchasedSKUs(String[] purchaseds);
    public static native void setPriceList(String[] serial);

}
