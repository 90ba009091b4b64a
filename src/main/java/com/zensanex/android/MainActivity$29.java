package com.zensanex.android;

import android.view.View;
import android.widget.AdapterView;

class MainActivity$29 implements AdapterView.OnItemClickListener {
	final /* synthetic */ MainActivity this$0;

	MainActivity$29(MainActivity mainActivity) {
		this.this$0 = mainActivity;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
		// The collection is marked in use before the menu closes, so the menu's dismiss handler
		// cannot release it first; playback then releases it.
		this.this$0.trackCollection.use();
		this.this$0.closeMenu();
		this.this$0.trackCollection.pruneToSingleTrack(i);
		this.this$0.playAndUnuseTrackCollection();
	}
}
