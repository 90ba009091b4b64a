package com.zensanex.android;

import android.widget.PopupWindow;

class MainActivity$30 implements PopupWindow.OnDismissListener {
	final /* synthetic */ MainActivity this$0;

	MainActivity$30(MainActivity mainActivity) {
		this.this$0 = mainActivity;
	}

	public void onDismiss() {
		// Clearing the field first marks the popup as gone for any code that checks it during the
		// steps below.
		this.this$0.blueArrowPopup = null;
		MainActivity.logPlayButton("User cancelled track selection.");
		this.this$0.closeMenu();
		// Balances the use() taken when the track menu opened; the item-click path releases it
		// through playback instead.
		this.this$0.trackCollection.unuse();
	}
}
