package com.zensanex.android.calendar.google;

import android.content.Intent;
import android.util.Log;

import com.zensanex.android.MainActivity;
import com.zensanex.android.SubscriptionListener;
import com.zensanex.android.Utilities;
import com.zensanex.android.calendar.Startup;

public class StartupGoogle extends Startup
{
    private void logDebug(String msg)
    {
        Log.d("StartupGoogle", msg);
    }

    public void onCreated(MainActivity context)
    {
        super.onCreated(context);
        logDebug("onCreated");
    }

    /**
     * Unlike onCreated, this does not call the superclass method.
     */
    public void onDestroyed(MainActivity context)
    {
        logDebug("onDestroyed");
    }

    /**
     * Returning false leaves every activity result unhandled here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public Utilities.Subscriptions subscriptionEngine(SubscriptionListener listener)
    {
        return null;
    }

    /**
     * Always false, so callers never use the null engine returned by subscriptionEngine.
     */
    public boolean subscriptionEngineAvailable()
    {
        return false;
    }
    
    @Override
    public int whichAppStoreForCalendar()
    {
        // Returns the fixed code 2 for this build flavour; callers comparing against this value
        // rely on it staying constant.
        return 2;
    }
}
