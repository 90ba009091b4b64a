/*
 * Callbacks for subscription details (user ID, end date, monthly price), an availability flag and
 * a no-new-data notice.
 */
package com.zensanex.android;

public interface SubscriptionListener
{
	void			receiveSubscriptionUserID(String userID);
	void			receiveSubscriptionEndDate(int endDate);
	void			receiveSubscriptionMonthlyPrice(String monthlyPrice);

	void zensanexIsAvailable(boolean available);

	void noNewSubscriptionData();
}
