/*
 * Shows a ListPopupWindow anchored at an arbitrary point inside a FrameLayout. showAt adds a
 * RelativeLayout holding an empty TextView at the given margins and makes that view the anchor.
 * The anchor's layout-change listener shows the popup once it has been laid out. Dismissal removes
 * the layout, then forwards to the listener given to setOnDismissListener.
 */
package com.zensanex.android;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListPopupWindowAtPoint extends ListPopupWindow {

	private final boolean logging = true;

	private final FrameLayout frame;

	public ListPopupWindowAtPoint(FrameLayout parentFrame) {
		super(parentFrame.getContext());
		this.frame = parentFrame;
		// The superclass holds the internal listener; callers' listeners are stored separately by
		// the override below.
		super.setOnDismissListener(listener);
	}

	private RelativeLayout layout;

	@Override public void show()
	{
		// Without a layout there is no anchor built by showAt, so a direct call is refused.
		if (layout == null)
			throw new UnsupportedOperationException(
				"ListPopupWindowAtPoint uses showAt, not show."
			);
		super.show();
	}

	private class Listener implements
		View.OnLayoutChangeListener,
		PopupWindow.OnDismissListener
	{
		@Override public void onLayoutChange(
			View v,
			int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom
		)
		{
			if (logging) Log.i("ListPopupWindowAtPoint", "onLayoutChange: showing popup (isShowing=" + isShowing() + ")");
			// Runs on every layout change of the anchor, showing the popup again each time.
			show();
		}
		@Override public void onDismiss()
		{
			if (logging) Log.i("ListPopupWindowAtPoint", "onDismiss()");
			dismantle();
			if (dismissListener != null)
				dismissListener.onDismiss();
		}
	}
	private PopupWindow.OnDismissListener dismissListener;
	private ListPopupWindowAtPoint.Listener listener = new Listener();

	private void dismantle()
	{
		if (layout != null) {
			this.frame.removeView(layout);
			layout = null;
		}
	}

	public void showAt(int x, int y)
	{
		if (logging) Log.i("ListPopupWindowAtPoint", "showAt("+x+","+y+")");

		// Removes any earlier anchor layout, so repeated calls leave only one in the frame.
		dismantle();

		layout = new RelativeLayout(this.frame.getContext());

		TextView view = new TextView(this.frame.getContext());
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		);
 		lparams.leftMargin = x;
 		lparams.topMargin = y;
		layout.addView(view, lparams);

		view.setText("");
		view.setBackgroundColor(0xff00ff00);

		this.frame.addView(layout);

		setAnchorView(view);
		view.addOnLayoutChangeListener(listener);
	}

	@Override public void setOnDismissListener(PopupWindow.OnDismissListener listener)
	{
		// Stored rather than passed up, so the internal listener can run dismantle before
		// forwarding.
		dismissListener = listener;
	}

}
