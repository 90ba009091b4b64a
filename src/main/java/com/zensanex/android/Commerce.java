/*
 * A store-less variant of CommerceBase: the flags mark it as neither the Google nor the Amazon
 * build, every purchase entry point does nothing, and every query answers false, null or an empty
 * string. Because getAlbumSKU returns null, the base-class checks such as canPurchase(int) and
 * purchaseState always end in "cannot buy" and NOT_BOUGHT. The static commerce field holds the
 * single instance that other code reaches this layer through.
 */
package com.zensanex.android;

import android.app.Activity;
import android.content.Intent;

public final class Commerce extends CommerceBase {
    static final boolean isGoogle = false;
    static final boolean isAmazon = false;
    static final boolean isBare = true;
    public static CommerceBase commerce = new Commerce();
    
    @Override
    public String appStoreRegion() {
        return null;
    }
    
    @Override
    void onActivityCreatedSubclass(MainActivity context) {
        // Runs from CommerceBase.onActivityCreated after the context is stored, and only hands the
        // string "B" to the shared Upstate state.
        Upstate.state.setJ("B");
    }
    
    @Override
    public void onActivityDestroyed(MainActivity context) {
    }
    
    @Override
    public void onActivityResumed(MainActivity context) {
    }
    
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
    
    final boolean canPurchase(String SKU) {
        return false;
    }
    
    @Override
    String getAlbumSKU(String productCode, boolean isTextSubscription) {
        return null;
    }
    
    @Override
    String monthlyTextSubscriptionSKU() {
        return null;
    }
    
    final boolean havePurchased(String SKU) {
        return false;
    }
    
    @Override
    void startTextSubscriptionPurchase(MainActivity context) {
    }
    
    @Override
    void startPurchase(MainActivity context, int identifier) {
    }
    
    @Override
    public void skuStartPurchase(Activity context, String SKU, boolean isTextSubscription) {
    }
    
    @Override
    void startPurchase(Activity context, String SKU, boolean isTextSubscription) {
    }
    
    public static void requestAppReview(Activity context) {
    }
    
    public static boolean ownsPreferencesKey(String key) {
        return false;
    }
    
    @Override
    String shortenedSKU(String SKU) {
        return null;
    }
    
    @Override
    String nakedSKU(String SKU) {
        return null;
    }
    
    @Override
    public String getPurchaseHistory() {
        // Replaces the synchronized base report, so the history is empty whatever the purchase
        // maps hold.
        return "";
    }
}
