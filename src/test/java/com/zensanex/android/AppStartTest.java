/*
 * Starts the app through Host.start and checks its first page: the shared state holds today's
 * adjusted date, which Univ reports too, the top bar's title names the state's hour and that date,
 * and the page has more than two items and over 100 characters.
 */
package com.zensanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsTodaysPageForTheCurrentHour() {
        MainActivity main = com.zensanex.android.host.Host.start();
        ZensanexState state = ZensanexState.state;
        assertEquals(Utilities.adjustedToday(), state.dateAndCommon.yyyymmdd);
        assertEquals(Univ.getDate(), state.dateAndCommon.yyyymmdd);
        // The title is the first child of the top bar, which is itself first in the root frame's
        // first child.
        TextView top = (TextView) ((ThinTopBar) ((android.view.ViewGroup) main.rootFrame.getChildAt(0)).getChildAt(0)).getChildAt(0);
        String text = top.getText().toString();
        assertTrue(text, text.contains(Univ.hourName(state.hour.hour)));
        assertTrue(text, text.contains(Utilities.ddMMMyyyy(state.dateAndCommon.yyyymmdd)));
        assertTrue(Univ.typeNumbersOfAllItems(-1).length > 2);
        assertTrue(Univ.plainText(-1, false).length() > 100);
    }
}
