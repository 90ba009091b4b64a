/*
 * Builds a settings toolbar on the ToolbarBaseView base, with a back arrow pinned to the left and
 * a centred title button reading the built app name followed by " Settings". Both constructors lay
 * out the same two children in the same way. Only the two-argument constructor stores a
 * FragmentManager, and the back button's click handler pops that manager's back stack.
 */
package com.zensanex.android;

import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class SettingsToolbarView extends ToolbarBaseView
{
	/**
	 * Read only by the back button's click handler; the one-argument constructor sets it to null.
	 */
	final FragmentManager fragmentManager;

	public SettingsToolbarView(Context context, FragmentManager aFragmentManager)
	{
		super(context);

		fragmentManager = aFragmentManager;

		//	Button 1

		View button = backButton();
		RelativeLayout.LayoutParams layoutParams = layoutOfButton(button);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.leftMargin = Utilities.metric(this, 0);
		button.setLayoutParams(layoutParams);
		// Both constructors give the back button the id button1 and the title the id button2, so
		// either form of the toolbar exposes the same ids.
		button.setId(R.id.button1);
		addView(button);

		//	Button 2

		button = buttonWithText(UnivApplication.APPNAME_AS_BUILT + " Settings");
		layoutParams = layoutOfButton(button);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// CENTER_IN_PARENT centres the title across the whole toolbar, whatever the back button's
		// width.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layoutParams.leftMargin = layoutParams.rightMargin = Utilities.metric(this, 0);
		button.setLayoutParams(layoutParams);
		button.setId(R.id.button2);
		addView(button);

		//	Done

		setToolbarColour();
	}

	public SettingsToolbarView(Context context)
	{
		super(context);
		fragmentManager = null;

		//	Button 1

		View button = backButton();
		RelativeLayout.LayoutParams layoutParams = layoutOfButton(button);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.leftMargin = Utilities.metric(this, 0);
		button.setLayoutParams(layoutParams);
		button.setId(R.id.button1);
		addView(button);

		//	Button 2

		button = buttonWithText(UnivApplication.APPNAME_AS_BUILT + " Settings");
		layoutParams = layoutOfButton(button);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layoutParams.leftMargin = layoutParams.rightMargin = Utilities.metric(this, 0);
		button.setLayoutParams(layoutParams);
		button.setId(R.id.button2);
		addView(button);

		//	Done

		setToolbarColour();
	}

	private ImageButton backButton()
	{
		ImageButton button = buttonWithImage(R.drawable.ic_arrow_back_black_24dp);
		button.setContentDescription("Back to Text");

		// Undoes the most recent back-stack entry of the FragmentManager passed to the
		// two-argument constructor.
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragmentManager.popBackStack();
			}
		});

		return button;
	}

	private static void logDebug(String message) { Log.d("U-CalendarToolbarView", message); }
}
