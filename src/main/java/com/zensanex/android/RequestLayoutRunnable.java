/*
 * When run, it logs and then asks the given BottomToolbarStack for a new layout, so it can be
 * posted to run later.
 */
package com.zensanex.android;

class RequestLayoutRunnable  implements Runnable {
    final BottomToolbarStack owner;
    RequestLayoutRunnable(BottomToolbarStack owner) {
        this.owner = owner;
    }
    @Override public void run() {
        BottomToolbarStack.logDebug("Requesting layout");
        owner.requestLayout();
    }
}
