package com.zensanex.android;

import android.app.AlertDialog;

class MainActivity$84$1 implements Runnable {
	final /* synthetic */ MainActivity$84 this$0;
	final /* synthetic */ MainActivity main;
	final /* synthetic */ String errorLog;

	MainActivity$84$1(MainActivity$84 mainActivity$84, MainActivity mainActivity, String str) {
		this.this$0 = mainActivity$84;
		this.main = mainActivity;
		this.errorLog = str;
	}

	/**
	 * Shows the collected audio error log in a cancellable dialog whose single button only closes
	 * it.
	 */
	public void run() {
		new AlertDialog.Builder(this.main).setMessage(this.errorLog).setTitle("Audio error log").setCancelable(true)
				.setPositiveButton("Close", new MainActivity$84$1$1(this)).create().show();
	}
}
