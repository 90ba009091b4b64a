/*
 * Lays out a toolbar with a back arrow pinned left and a "Book Details" title centred, using
 * helpers from ToolbarBaseView. Both constructors build the same two children. They differ only in
 * where the FragmentManager comes from: the caller passes it in, or it is taken from the context
 * as an Activity. The back button pops that manager's back stack.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class BkDetailToolbarView extends ToolbarBaseView {

    final FragmentManager fragmentManager;

    /**
     * Uses the FragmentManager the caller passes in; BkDetailPageView passes on the one it was
     * given.
     */
    public BkDetailToolbarView(Context context, FragmentManager fm) {
        super(context);

        this.fragmentManager = fm;

        RelativeLayout.LayoutParams layoutParams;

        ImageButton leftButton = backButton();
        layoutParams = layoutOfButton(leftButton);
        // Centred vertically and pinned to the left edge, with a margin from Utilities.metric.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = Utilities.metric(this, 0);
        leftButton.setLayoutParams(layoutParams);
        leftButton.setId(R.id.button1);
        addView(leftButton);

        View pageTitleButton = buttonWithText("Book Details");
        layoutParams = layoutOfButton(pageTitleButton);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // CENTER_IN_PARENT centres the title on the whole toolbar, whatever the width of the back
        // button.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.leftMargin = layoutParams.rightMargin = Utilities.metric(this, 0);
        pageTitleButton.setLayoutParams(layoutParams);
        pageTitleButton.setId(R.id.button2);
        addView(pageTitleButton);

        setToolbarColour();
    }

    /**
     * The back button pops the back stack of the activity that the context is.
     */
    public BkDetailToolbarView(Context context) {
        super(context);

        // The context must be an Activity, or this cast throws ClassCastException.
        this.fragmentManager = ((Activity) context).getFragmentManager();

        RelativeLayout.LayoutParams layoutParams;

        ImageButton leftButton = backButton();
        layoutParams = layoutOfButton(leftButton);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = Utilities.metric(this, 0);
        leftButton.setLayoutParams(layoutParams);
        leftButton.setId(R.id.button1);
        addView(leftButton);

        View pageTitleButton = buttonWithText("Book Details");
        layoutParams = layoutOfButton(pageTitleButton);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.leftMargin = layoutParams.rightMargin = Utilities.metric(this, 0);
        pageTitleButton.setLayoutParams(layoutParams);
        pageTitleButton.setId(R.id.button2);
        addView(pageTitleButton);

        setToolbarColour();
    }

    private ImageButton backButton() {
        // The content description gives accessibility services a label for the image-only button.
        ImageButton backButton = buttonWithImage(R.drawable.ic_arrow_back_black_24dp);
        backButton.setContentDescription("Back to Text");
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping back pops the fragment back stack of the constructor's manager.
                fragmentManager.popBackStack();
            }
        });
        return backButton;
    }

    private static void logDebug(String message) {
        Log.d("BkDetailToolbarView", message);
    }

}
