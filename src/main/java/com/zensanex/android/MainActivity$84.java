package com.zensanex.android;

/**
 * Shows the audio error log once playback has ended with one.
 */
class MainActivity$84 implements Runnable {
	final /* synthetic */ MainActivity this$0;

	MainActivity$84(MainActivity mainActivity) {
		this.this$0 = mainActivity;
	}

	public void run() {
		this.this$0.runOnUiThread(new MainActivity$84$1(this, this.this$0, AudioPlaybackService.errorLog));
	}
}
