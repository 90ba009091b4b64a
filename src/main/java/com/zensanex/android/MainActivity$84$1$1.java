package com.zensanex.android;

import android.content.DialogInterface;

class MainActivity$84$1$1 implements DialogInterface.OnClickListener {
	final /* synthetic */ MainActivity$84$1 this$0;

	MainActivity$84$1$1(MainActivity$84$1 mainActivity$84$1) {
		this.this$0 = mainActivity$84$1;
	}

	/**
	 * Empty on purpose: the button's own default dismissal is all that is needed.
	 */
	public void onClick(DialogInterface dialogInterface, int i) {
	}
}
