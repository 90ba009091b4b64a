/*
 * Posts hourly "moment" notifications between 9:00 and 17:00 and keeps them scheduled. When an
 * alarm broadcast arrives and moments are enabled, onReceive computes the date and hour slot,
 * loads the shared state, asks Univ for that slot's message and notifies if it is non-empty. It
 * then calls setAlarms, which books or cancels up to nine upcoming hourly alarms spanning today
 * and tomorrow. Each alarm's request code encodes its date and slot so the alarms do not replace
 * one another.
 */
package com.zensanex.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MomentReceiver extends BroadcastReceiver
{
	public static final String ExtraYYYYMMDDh = "com.zensanex.android.moments.when";
	public static final String ExtraText = "com.zensanex.android.moments.text";

	private static void logDebug(String text)
	{
		Log.d("MomentReceiver", text);
	}

	private static void logInfo(String text)
	{
		Log.i("MomentReceiver", text);
	}

	private static void logError(String text)
	{
		Log.e("MomentReceiver", text);
	}

	private static void logWarning(String text)
	{
		Log.w("MomentReceiver", text);
	}

	private static void logVerbose(String text)
	{
		Log.v("MomentReceiver", text);
	}

	/**
	 * This is the first alarm hour, and it also serves as the number of hourly slots (9 to 17
	 * gives nine), both in the slot range check and in the request-code digit.
	 */
	private static final int hourOffset = 9;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any exception from handling is swallowed, so a failure never propagates out of the
		// broadcast.
		try {
			inner_onReceive(context, intent);
		}
		catch (Exception e) {
			// ignore
		}
	}

	public void inner_onReceive(Context context, Intent intent)
	{
		if (!ZensanexState.moments(context))
			return;
		GregorianCalendar calendar = new GregorianCalendar(Locale.UK);
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Calendar months are zero-based, hence the +1, which gives a yyyymmdd integer.
		int yyyymmdd = 10000*calendar.get(Calendar.YEAR) + 100*(calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DAY_OF_MONTH);
		// Alarms fire on the hour from 9 to 17, so h is 0 to 8 in that window; outside it nothing is
		// sent.
		int h = calendar.get(Calendar.HOUR_OF_DAY) - hourOffset;
		if (h < 0 || h >= hourOffset)
			return;
		if (yyyymmdd != 0 && h <= 8) {
			ZensanexState.state.connectToContext(context);
			ZensanexState.state.loadPreferences();
			String text = Univ.messageForMoment(yyyymmdd, h);
			// A null or empty message posts nothing, but the alarms are still rescheduled below.
			if (text != null) {
				logDebug("Message = " + text);
				if (text.length() > 0) {
					Moments.sendNotification(context, text, yyyymmdd, h);
				}
			}
			// Rebooks the next nine future hours after each firing.
			setAlarms(context, true);
		}
	}

	/**
	 * Uses the default-locale calendar, unlike the Locale.UK calendars used elsewhere in this
	 * class.
	 */
	static public int YYYYMMDD()
	{
		GregorianCalendar calendar = new GregorianCalendar();
		return 10000*calendar.get(Calendar.YEAR) + 100*(calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DAY_OF_MONTH);
	}

	static public void setAlarms(Context context, boolean setThem)
	{
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		GregorianCalendar calendar = new GregorianCalendar(Locale.UK);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		int alarmsSet = 0;
		// Day 0 is today and day 1 is tomorrow, capped at nine alarms overall. For example, at
		// 14:30, today's 9 to 14 are skipped and 15, 16 and 17 are booked, then tomorrow's 9 to 14
		// fill the remaining six.
		for (int day=0;day <= 1; day++) {
			if (alarmsSet >= 9)
				break;
			for (int h=9;h <= 17;h++) {
				if (alarmsSet >= 9)
					break;
				calendar.set(Calendar.HOUR_OF_DAY, h);
				long timeOfCalendar = calendar.getTimeInMillis();
				// Alarms less than a minute away are skipped, so at 16:59:30 the 17:00 slot is
				// left out.
				if (timeOfCalendar < currentTime + 60*1000)
					continue;
				logWarning(h + "=" + calendar.getTime());
				int when = 10000*calendar.get(Calendar.YEAR) + 100*(calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DAY_OF_MONTH);
				Intent alarmIntent = new Intent(context, MomentReceiver.class);
				logDebug("Created intent: " + alarmIntent);
				// Appends the slot digit 0 to 8 to the date, so each of a day's nine hours gets a
				// distinct code. Even a date of 99991231 times ten still fits in an int.
				int pendingIntentTag = 10 * when + (h - hourOffset);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pendingIntentTag, alarmIntent, UnivApplication.PendingIntent_FLAG_MUTABLE);
				logDebug("Created pendingIntent: " + pendingIntent);
				if (setThem) {
					// Clears any earlier schedule held by the same pending intent before the new
					// time is set.
					alarmManager.cancel(pendingIntent);
					Utilities.SetAlarmAsExactAsPossible(alarmManager, calendar.getTimeInMillis(), pendingIntent);
				}
				else
					alarmManager.cancel(pendingIntent);
				// Cancellations count toward the cap too, so cancelling covers the same nine slots
				// that setting would.
				alarmsSet++;
			}
			if (day == 1)
				break;
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * This reports only the moments setting, not whether any alarm is actually pending.
	 */
	static boolean anyAlertsAreActive(Context context) {
    	return ZensanexState.moments(context);
    }
}
