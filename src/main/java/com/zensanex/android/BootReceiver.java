/*
 * Registers the alarms again whenever a broadcast reaches this receiver: moment alarms if moments
 * are enabled, and hour alarms if any hour alert is active.
 */
package com.zensanex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*
Sets the moment and hour alarms again when the broadcast is received.
*/
public class BootReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("BootReceiver","onReceive()" + intent);
        intent.getAction();
        // Each alarm group is checked on its own, so either, both or neither may be set.
        if(ZensanexState.moments(context)) {
        MomentReceiver.setAlarms(context,true); }
        if(HourTimePreference.anyAlertsAreActive(context)) {
        HourAlertReceiver.setAlarms(context,true); }

    }
}
