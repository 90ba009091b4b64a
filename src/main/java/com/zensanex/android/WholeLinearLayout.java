/*
 * A LinearLayout that writes each measure and layout pass to the debug log and otherwise keeps the
 * standard behavior. Both overrides log first and then hand the same arguments to the superclass,
 * so the result is unchanged. The static log helpers all use the tag "WholeLinearLayout".
 */
package com.zensanex.android;

import android.content.Context;
import android.graphics.Insets;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

class WholeLinearLayout extends LinearLayout {

    public WholeLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Logs the assigned bounds as the left, top and right, bottom corners.
        logDebug("onLayout(" + l + "," + t + ") - (" + r + "," + b + ")");

        leftMarginForLRNAV();

        super.onLayout(changed, l, t, r,b);
    }

    private int widthReductionForLRNAV() {
        return 0;
    }

    private int leftMarginForLRNAV() {
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec.toString shows each spec's mode and size in readable form.
        logDebug("onMeasure(" + View.MeasureSpec.toString(widthMeasureSpec) + "," + View.MeasureSpec.toString(heightMeasureSpec) + ")");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static void logDebug(String message) { Log.d("WholeLinearLayout", message); }
    public static void logInfo(String message) { Log.i("WholeLinearLayout", message); }
    public static void logError(String message) { Log.e("WholeLinearLayout", message); }
    public static void logWarning(String message) { Log.w("WholeLinearLayout", message); }
    public static void logVerbose(String message) { Log.v("WholeLinearLayout", message); }

    /**
     * Insets comes from API 29; this writes its four edges as one info-level line.
     */
    private void logInfoInsets(Insets i, String caption) {
        logInfo(caption + " = L " + i.left + ", T " + i.top + ", R " + i.right + ", B " + i.bottom + ".");
    }

}
