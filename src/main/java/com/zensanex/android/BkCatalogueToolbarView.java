/*
 * Builds the toolbar for the catalogue page: an image button at the left that pops the fragment
 * back stack, and a centred "Book Catalogue" title button. The two constructors build the same
 * layout and differ only in where the fragment manager comes from. In the first it is passed in;
 * in the second it is taken from the context, which must then be an Activity or the cast throws
 * ClassCastException. Both set the shared toolbar colour last.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class BkCatalogueToolbarView extends ToolbarBaseView {

    /**
     * Read when the back button is clicked, and its popBackStack removes the most recent back
     * stack entry of this manager.
     */
    final FragmentManager fragmentManager;

    private static void logDebug(String s) {
        Log.d("BkCatalogueToolbarView", s);
    }

    public BkCatalogueToolbarView(Context context, FragmentManager fragmentManager) {
        super(context);
        this.fragmentManager = fragmentManager;
        View backButton = backButton();
        RelativeLayout.LayoutParams params = layoutOfButton(backButton);
        // The back button is vertically centred and pinned to the left edge, with a left margin
        // from Utilities.metric(this, 0).
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = Utilities.metric(this, 0);
        backButton.setLayoutParams(params);
        // Fixed ids give the two buttons distinct identities among this toolbar's children.
        backButton.setId(R.id.button1);
        addView(backButton);
        View titleButton = buttonWithText("Book Catalogue");
        params = layoutOfButton(titleButton);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // CENTER_IN_PARENT keeps the title in the middle of the toolbar, whatever width the back
        // button takes.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        params.leftMargin = params.rightMargin = Utilities.metric(this, 0);
        titleButton.setLayoutParams(params);
        titleButton.setId(R.id.button2);
        addView(titleButton);
        setToolbarColour();
    }

    /**
     * Takes the fragment manager of the activity that the context is, for the back button.
     */
    public BkCatalogueToolbarView(Context context) {
        super(context);
        this.fragmentManager = ((Activity) context).getFragmentManager();
        View backButton = backButton();
        RelativeLayout.LayoutParams params = layoutOfButton(backButton);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = Utilities.metric(this, 0);
        backButton.setLayoutParams(params);
        backButton.setId(R.id.button1);
        addView(backButton);
        View titleButton = buttonWithText("Book Catalogue");
        params = layoutOfButton(titleButton);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        params.leftMargin = params.rightMargin = Utilities.metric(this, 0);
        titleButton.setLayoutParams(params);
        titleButton.setId(R.id.button2);
        addView(titleButton);
        setToolbarColour();
    }

    private ImageButton backButton() {
        ImageButton button = buttonWithImage(R.drawable.ic_arrow_back_black_24dp);
        button.setContentDescription("Back to Text");
        // The listener pops the back stack asynchronously and does nothing else, so any further
        // work is left to whatever that pop removes.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentManager.popBackStack();
            }
        });
        return button;
    }

}
