package com.zensanex.android.calendar;

// The "no subscriptions" version: hasSubscriptions() is always false here.
public class StartupBare extends Startup {
}
