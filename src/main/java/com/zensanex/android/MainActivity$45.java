package com.zensanex.android;

import android.app.Activity;

class MainActivity$45 implements Runnable {
	final /* synthetic */ MainActivity this$0;
	final /* synthetic */ Activity activity;

	MainActivity$45(MainActivity mainActivity, Activity activity) {
		this.this$0 = mainActivity;
		this.activity = activity;
	}

	public void run() {
		// Runs later, so the activity may be paused by then; the review prompt is only requested
		// while it is in the foreground and the player state is -1.
		if (!this.this$0.paused) {
			if (UnivApplication.isZensanexOrUpgrade()) {
				if (Univ.ShouldAskForReview()) {
					if (ZensanexState.state.playerState.state == -1) {
						UnivApplication.application.requestAppReview(this.activity);
					}
				}
			}
		}
	}
}
