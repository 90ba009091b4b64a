/*
 * Reports whether a subscription engine exists and builds one for a given listener.
 */
package com.zensanex.android.calendar;

import com.zensanex.android.SubscriptionListener;
import com.zensanex.android.Utilities;

public interface AppStoreSubscriptionSupplier {
	boolean subscriptionEngineAvailable();
	Utilities.Subscriptions subscriptionEngine(SubscriptionListener subscriptionListener);
}
