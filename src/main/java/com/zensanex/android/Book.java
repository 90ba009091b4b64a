/*
 * Holds a book identifier. Its text, price, SKU and state come from native methods, and
 * startPurchase passes the SKU to the shared Commerce instance.
 */
package com.zensanex.android;

import android.app.Activity;

class Book {
    public String identifier;

    Book(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Returns without a purchase when sku is null or empty.
     */
    public void startPurchase(Activity activity) {
        String sku = sku();
        if (sku == null || sku.isEmpty())
            return;
        Commerce.commerce.skuStartPurchase(activity, sku, false);
        return;
    }

    public native String  sku();
    public native String  priceString();
    public native String  title();
    public native String[] catalogueDisplay();
    public native String[] detailDisplay();
    public native int[]  detailState();

    public native void prepareToEdit(int hourIndex);
    public native boolean confirmEdits();
}
