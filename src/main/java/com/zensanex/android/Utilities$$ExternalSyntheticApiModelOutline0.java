/*
 * Static one-line helpers that each perform a single platform call: building a NotificationChannel
 * or an AudioFocusRequest.Builder, reading the Context of either book dialog fragment, and setting
 * a window's display cutout mode. Callers in other classes route these calls through here.
 */
package com.zensanex.android;

public final class Utilities$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ android.app.NotificationChannel m(java.lang.String str, java.lang.CharSequence charSequence, int i) {
        return new android.app.NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ android.content.Context m(com.zensanex.android.BkCatalogueDlgFragment bkCatalogueDlgFragment) {
        return bkCatalogueDlgFragment.getContext();
    }

    public static /* synthetic */ android.content.Context m(com.zensanex.android.BkDetailDlgFragment bkDetailDlgFragment) {
        return bkDetailDlgFragment.getContext();
    }

    public static /* synthetic */ android.media.AudioFocusRequest.Builder m(int i) {
        return new android.media.AudioFocusRequest.Builder(i);
    }

    /**
     * Writes the field directly, so the new mode only takes effect once these params are applied
     * to the window.
     */
    public static /* synthetic */ void m(android.view.WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }
}
