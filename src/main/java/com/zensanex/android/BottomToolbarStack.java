/*
 * Stacks the bottom toolbar vertically over an optional spacer and pins the stack, at full width,
 * to the bottom of a FrameLayout parent. The spacer exists only below API 30.
 * setNavigationBarVisible shows or collapses it, and for API 23 to 29 onMeasure resizes it before
 * the usual LinearLayout measurement. The stack observes ZensanexState.state.toolbarVisibility
 * from construction until stopObserving removes the registration. pressPlayButton is passed on to
 * the toolbar.
 */
package com.zensanex.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Observable;

public class BottomToolbarStack extends LinearLayout
implements ZensanexState.StoppableObserver
{
    private BottomToolbarView bottomToolbarView;
    /**
     * This field is null on API 30 and later, because the spacer is never created there.
     */
    private View extraView;

    public BottomToolbarStack(MainActivity mainActivity,Context context) {
        super(context);
        super.setOrientation(VERTICAL);
        bottomToolbarView = new BottomToolbarView(mainActivity,context,this);
        super.addView(bottomToolbarView);
        // On API 30 and later no spacer is added, so the stack holds only the toolbar.
        if(Build.VERSION.SDK_INT < 30) {
            // Spacer below the toolbar, above the system navigation bar.
            extraView = new View(context);
            extraView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                Utilities.metric(this, 7)
                ));
            super.addView(extraView);
        }
        setToolbarColour();
        ZensanexState.state.toolbarVisibility.addObserver(this);
        // These parameters assume a FrameLayout parent, with gravity placing the stack at its
        // bottom edge.
        setLayoutParams(
            new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));

    }

    void pressPlayButton() {
        bottomToolbarView.pressPlayButton();
    }

    void setNavigationBarVisible(boolean navigationBarVisible) {
        // The same version check as the constructor keeps this away from the null spacer on API 30
        // and later.
        if(Build.VERSION.SDK_INT < 30)
            extraView.setVisibility(navigationBarVisible? View.VISIBLE : View.GONE);
    }

    static void logDebug(String message) {
        Log.d("BottomToolbarStack",message);
    }

    private void reportPosition(String message, View view) {
        int[] mypt = new int[2];
        view.getLocationOnScreen(mypt);
        logDebug( (message + "(" + (mypt[0]) + "," + (mypt[1])
            + "," + (mypt[0]+view.getWidth())
            + "," + (mypt[1]+view.getHeight()) + ") " + view
            ));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(
            Build.VERSION.SDK_INT >= 23
            && Build.VERSION.SDK_INT < 30
        ) {
            // Keep the spacer's height in step with the navigation bar.
            int actualHeight = Utilities.metric(extraView,8);
            ViewGroup.LayoutParams layoutParams = extraView.getLayoutParams();
            // New layout parameters are set only when the height differs, so repeated measure
            // passes do not keep replacing them.
            if(layoutParams.height != actualHeight) {
                logDebug("heightOfBottomStatusBar="+actualHeight
                    + " (was " + layoutParams.height + ")");
                extraView.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    actualHeight
                    ));
            }
        }
        // This runs after the spacer is resized, so its new height counts in this measurement.
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed,l,t,r,b);

    }


    private void updateToolbarVisibility() {}


    @Override
    public void update(Observable observable, Object arg) {
        // Only toolbar visibility notifications are acted on, and all others are ignored.
        if(observable instanceof ZensanexState.ToolbarVisibility)
            updateToolbarVisibility();
    }

    @Override
    public void stopObserving() {
        // This undoes the addObserver call made in the constructor.
        ZensanexState.state.toolbarVisibility.deleteObserver(this);
    }

    void setToolbarColour() {
    }

}
