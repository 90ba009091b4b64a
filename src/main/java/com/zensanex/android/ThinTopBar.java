/*
 * Builds a black strip with the hour name and date on the left and the clock time on the right.
 * The left view redraws when ZensanexState's dateAndCommon or hour observables notify it; the
 * right view redraws on the system minute-tick broadcast. Both views register in their
 * constructors, and stopObserving must be called on each to release the observers and the
 * receiver.
 */
package com.zensanex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;

public class ThinTopBar extends RelativeLayout {

    public final int height;

    ThinTopBarDateAndHourView dateAndHour;

    private static void logDebug(String text) {
        Log.d("ThinTopBar", text);
    }

    String reportTopAndBottom() {
        return "(" + getTop() + ":" + getBottom() + ")";
    }

    public ThinTopBar(Context context) {
        super(context);

        // Assigned before the child views are built, because ThinTopBarTextView sizes its text
        // from it.
        this.height = Utilities.devicePixels(this, 25);

        this.dateAndHour = new ThinTopBarDateAndHourView(context);

        LayoutParams p1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.addView(dateAndHour, p1);

        LayoutParams p2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(new ThinTopBarTimeOfDayView(context), p2);
    }

    public class ThinTopBarTextView extends TextView {
        public ThinTopBarTextView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            setTextColor(Color.GRAY);
            // Text is 0.625 of the bar height in pixels, so a 40-pixel bar gets 25-pixel text.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.625f * ThinTopBar.this.height);
            setText("");
        }
    }

    public class ThinTopBarDateAndHourView extends ThinTopBarTextView
            implements ZensanexState.StoppableObserver {

        public ThinTopBarDateAndHourView(Context context) {
            super(context);
            ZensanexState.state.dateAndCommon.addObserver(this);
            ZensanexState.state.hour.addObserver(this);
            updateText();
        }
        void updateText() {
            StringBuilder sb = new StringBuilder(" ");
            // Builds " <hour> — <date>", dropping the hour part and dash when Univ has no name for
            // the current hour.
            String hourName = Univ.hourName(ZensanexState.state.hour.hour);
            if (hourName != null) {
                sb.append(hourName);
                sb.append(" \u2014 ");
            }

            ZensanexState.DateAndCommon dateAndCommon = ZensanexState.state.dateAndCommon;

            // 925: the common used for the Office of the Dead
            if (dateAndCommon.common == 925) {
                sb.append("For the Dead");
            } else {
                sb.append(Utilities.ddMMMyyyy(dateAndCommon.yyyymmdd));
            }
            setText(sb.toString());
        }
        @Override
        public void update(Observable observable, Object data) {
            // Both observables call this; the type check keeps any other Observable from
            // triggering a redraw.
            if (observable instanceof ZensanexState.DateAndCommon
                    || observable instanceof ZensanexState.Hour) {
                updateText();
            }
        }
        @Override
        public void stopObserving() {
            ZensanexState.state.dateAndCommon.deleteObserver(this);
            ZensanexState.state.hour.deleteObserver(this);
        }
    }

    public class ThinTopBarTimeOfDayView  extends ThinTopBarTextView
                    implements ZensanexState.StoppableObserver {

        DateFormat formatter;
        BroadcastReceiver broadcastReceiver;

        public ThinTopBarTimeOfDayView(Context context) {
            super(context);
            super.setGravity(Gravity.END);

            // The 12- or 24-hour choice is read once, here; the trailing space keeps the time off
            // the right edge.
            String format = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm " : "hh:mm a ";
            formatter = new SimpleDateFormat(format);
            // Sets the time at once, since the first tick can be up to a minute away.
            updateText();

            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                        updateText();
                    }
                }
            };
            // The receiver is registered on the constructor's Context, and stopObserving
            // unregisters it through getContext(). A second stopObserving call would make
            // unregisterReceiver throw.
            context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
        void updateText() {
            setText(formatter.format(new Date()));
        }
        @Override
        public void stopObserving() {
            getContext().unregisterReceiver(broadcastReceiver);
        }
        @Override
        public void update(Observable observable, Object data) {}
    }
}
