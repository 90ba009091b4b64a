/*
 * Hooks the application into the main activity: creation triggers load, and resume forwards to a
 * subscription engine only when subscriptions are available. The engine is reported unavailable
 * here, so that check fails.
 */
package com.zensanex.android.calendar;

import android.content.Intent;

import com.zensanex.android.MainActivity;
import com.zensanex.android.SubscriptionListener;
import com.zensanex.android.UnivApplication;
import com.zensanex.android.Utilities;

public class Startup extends UnivApplication
		implements Utilities.ActivityDelegate, AppStoreSubscriptionSupplier {

	@Override
	public boolean subscriptionEngineAvailable() {
		return false;
	}

	@Override
	public Utilities.Subscriptions subscriptionEngine(SubscriptionListener subscriptionListener) {
		return null;
	}

	@Override
	public void onCreated (MainActivity activity) {
		load();
	}

	@Override
	public boolean hasSubscriptions() {
		// Both must hold, so the unavailable engine makes this false and onResumed never reaches
		// the null engine.
		return testSubscriptions() && subscriptionEngineAvailable();
	}

	private boolean testSubscriptions() {
		return true;
	}

	@Override
	public Utilities.Subscriptions subscriptions (SubscriptionListener listener) {
		return subscriptionEngine(listener);
	}

	@Override
	public void onResumed (MainActivity activity) {
		if (hasSubscriptions()) {
			// The activity itself serves as the listener passed to the engine.
			subscriptions(activity).onResumed ();
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onDestroyed (MainActivity activity) {
	}
}
