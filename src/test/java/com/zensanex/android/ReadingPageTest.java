/*
 * Exercises the reading page under Robolectric: scroll, page and blind modes, the blue item menus,
 * tips, text selection, the Text size dialog and pinch zoom. Each test writes its preferences,
 * then start launches today's page for an hour. The helpers feed touch and key events and advance
 * the main looper's clock by set amounts so posted work runs. newProcessEngine resets Univ's
 * choices before and after every test, and tests that restart call it between launches. Results
 * are read from Univ's page text, the shared ZensanexState, stored display settings and
 * main.blueArrowPopup.
 */
package com.zensanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensanex.android.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
public class ReadingPageTest {
    /**
     * The default preferences hold the display modes ("Page Mode", "Blind Mode") and "Scroll
     * Ratio"; tests commit them before start so the activity reads them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Kept so a test can pause, stop and destroy the activity and then launch it anew.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    @After
    public void newProcessEngine() { // the engine of a new process (and for the next tests): no choices, no tip shown
        // Clears stored choices and selectable content and marks no update as available, so no
        // update tip appears.
        Univ.setUserSelections("");
        Univ.setSelectableContent("0");
        Univ.set(Univ.UPDATE_AVAILABLE, 0);
    }

    /**
     * Launches today's adjusted page for the given hour, then gives it one second of looper time
     * to lay out and run posted work.
     */
    private void start(int hour) {
        controller = Host.launch(MainActivity.dateAndHourIntent(RuntimeEnvironment.getApplication(), Utilities.adjustedToday(), hour));
        main = controller.get();
        idle(1000);
    }

    /**
     * Advances the main looper's clock by ms and runs every task that comes due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Item index -1 gives the text of the whole page, so tests can look for phrases anywhere in
     * it.
     */
    private static String page() { return Univ.plainText(-1, false); }

    /**
     * The text view is the container's first child in every mode used here.
     */
    private ZensanexTextView text() { return (ZensanexTextView) ((ViewGroup) main.container).getChildAt(0); }

    /**
     * Returns the view of the first item index the predicate accepts; fails the test if none does.
     */
    private View item(IntPredicate which) {
        ZensanexTextView t = text();
        for (int i = 0; i < t.views.length; i++) if (which.test(i)) return t.views[i].getView();
        throw new AssertionError("no such item");
    }

    /**
     * Down, a hold of the given looper time, then up at the same point, then 400 ms more so tap
     * handlers and delayed posts run; a hold of 0 is a tap, 800 ms a long press.
     */
    private static void press(View v, float x, float y, long hold) { // a tap, or a long press
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(hold);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    private static void tap(View v, float x, float y) { press(v, x, y, 0); }

    /**
     * Taps 3 px inside the item's top-right corner, where its menu button is expected.
     */
    private static void tapMenuButton(View item) { tap(item, item.getWidth() - 3, 3); }

    private static void pinch(View v) { // two fingers moving apart
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pp[1].id = 1;
        // Pointer index 1 shifted into the action marks the second finger as the one going down or
        // up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, move = MotionEvent.ACTION_MOVE;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, move, move, MotionEvent.ACTION_POINTER_UP | second};
        // Finger spacing per event, centred on x = 160: a span of 200 puts the fingers at 60 and
        // 260, 340 puts them at -10 and 330, so the gap widens and zooms in.
        int[] spans = {200, 200, 260, 340, 340};
        long down = SystemClock.uptimeMillis();
        for (int k = 0; k < 5; k++) {
            pc[0].x = 160 - spans[k] / 2f;
            pc[1].x = 160 + spans[k] / 2f;
            // Events are 20 ms apart; the first carries one pointer and the rest two. The trailing
            // arguments are meta and button state, x and y precision of 1, then device, edge
            // flags, source and flags.
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * k, actions[k], k == 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Finds views whose content description contains "Text size" and clicks the first; it throws
     * if none is found.
     */
    private AlertDialog openTextSize() {
        ArrayList<View> found = new ArrayList<>();
        main.rootFrame.findViewsWithText(found, "Text size", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle(100);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void slide(View v, int[] seen, int which, int key) { // the dialog's sliders: 0 size, 1 brightness
        // seen[0] counts SeekBars in depth-first order across the recursion, so only the which-th
        // one gets the key; right raises its progress and left lowers it.
        if (v instanceof SeekBar && seen[0]++ == which) v.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            slide(((ViewGroup) v).getChildAt(i), seen, which, key);
    }

    /**
     * A fresh counter for each call, so slider 0 is always the first one found.
     */
    private static void slide(AlertDialog d, int which, int key) { slide(d.getWindow().getDecorView(), new int[1], which, key); }

    private static void dragTheColour(View v) { // the dialog's colour cursor, dragged off the centre
        if (v instanceof FontPreviewViews) {
            View cursor = ((FontPreviewViews) v).cursorView;
            long down = SystemClock.uptimeMillis();
            cursor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // Moves the cursor from (10, 10) to (70, 50) in its own coordinates over 300 ms, then
            // lifts it.
            cursor.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, 70, 50, 0));
            cursor.dispatchTouchEvent(MotionEvent.obtain(down, down + 350, MotionEvent.ACTION_UP, 70, 50, 0));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            dragTheColour(((ViewGroup) v).getChildAt(i));
    }

    /**
     * Reads the stored settings, so it reflects what the page saved, not what a view shows.
     */
    private float fontSize() { return new ZensanexDisplaySettings().loadFromPreferences(main).getFontSize72(); }

    @Test
    public void scrollModeScrollsAndKeepsThePlace() {
        start(2);
        ZensanexScrollView scroll = (ZensanexScrollView) main.container;
        // How far the page can scroll: the text's height minus the visible height.
        int range = text().getHeight() - scroll.getHeight();
        assertTrue(scroll.getHeight() > main.rootFrame.getHeight() / 2 && range > scroll.getHeight()); // the page fills the screen
        scroll.scrollTo(0, range / 2);
        idle(100);
        assertEquals(View.INVISIBLE, item(i -> i == 0).getVisibility()); // the top item has scrolled out
        // Destroying saves the place as a ratio; scrolled to range / 2, a range of 3000 gives 1500
        // / 3000 = 0.5.
        controller.pause().stop().destroy();
        assertEquals(0.5f, prefs.getFloat("Scroll Ratio", 0), 0.01f);
        start(2);
        // Restored from the ratio, which rounding may shift by a pixel or two.
        assertEquals(range / 2, ((View) main.container).getScrollY(), 2);
        ZensanexState.state.hour.set(3); // the Hours menu's choice: the new hour opens at its top
        idle(100);
        assertEquals(0, ((View) main.container).getScrollY());
    }

    @Test
    public void pageModeShowsPagesTurnedByEdgeTaps() {
        // commit writes at once, so the mode is stored before the activity reads it.
        prefs.edit().putBoolean("Page Mode", true).commit();
        start(2);
        UnivPagesView pager = (UnivPagesView) main.container;
        UnivPageView first = (UnivPageView) pager.getChildAt(0);
        // A page's label is its second child; "Page 1 of N" with N above 1 shows that the text
        // spans pages.
        String label = ((TextView) first.getChildAt(1)).getText().toString();
        assertTrue(label, label.startsWith("Page 1 of ") && !label.endsWith(" of 1"));
        // A tap 4 px from the right edge, 130 px above the bottom, turns forward; the same near
        // the left edge turns back.
        tap(first, first.getWidth() - 4, first.getHeight() - 130);
        assertEquals(1, pager.getCurrentItem());
        idle(1000);
        UnivPageView second = (UnivPageView) pager.getChildAt(1);
        assertEquals(label.replace("Page 1", "Page 2"), ((TextView) second.getChildAt(1)).getText().toString());
        tap(second, 4, second.getHeight() - 130);
        assertEquals(0, pager.getCurrentItem());
        tap(first, first.getWidth() - 4, first.getHeight() - 130);
        ZensanexState.state.hour.set(6); // a new hour opens at its first page
        idle(1000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void blindModeShowsTheHtmlAndItsCallbacksReachThePage() throws Exception {
        prefs.edit().putBoolean("Blind Mode", true).commit();
        Univ.set(Univ.UPDATE_AVAILABLE, 1); // as UpdateCheck does when a newer version is out
        start(0);
        // In blind mode the container is a web view, and the page is loaded into it as HTML.
        ShadowWebView web = shadowOf((ZensanexWebView) main.container);
        ShadowWebView.LoadDataWithBaseURL loaded = web.getLastLoadDataWithBaseURL();
        // The asset base URL lets the relative stylesheet and script load from the app's assets.
        assertEquals("file:///android_asset/", loaded.baseUrl);
        for (String part : new String[] {"href=\"embedded.css\"", "src=\"embedded.js\"", Univ.text(), "zMenu(8,this)", "Host.openTip(28)"})
            assertTrue(part, loaded.data.contains(part));
        assertTrue(new String(main.getAssets().open("embedded.js").readAllBytes()).contains("Host.openMenuForSelectableContentAtXY("));

        // The JavaScript interface named Host is the web view itself.
        ZensanexWebView host = (ZensanexWebView) web.getJavascriptInterface("Host");
        // The call comes from its own thread, then the main looper runs what it posted.
        onJavaScriptThread(() -> host.openMenuForSelectableContentAtXY(8, 40, 60, 0));
        main.blueArrowPopup.performItemClick(1);
        idle(100);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("two-year cycle"));
        onJavaScriptThread(() -> host.openTip(28));
        assertFalse(web.getLastLoadDataWithBaseURL().data.contains("Host.openTip(28)"));
        // The tip's action opened the update page.
        assertEquals(UpdateCheck.UpdatePageURL(), shadowOf(main).getNextStartedActivity().getDataString());
        AlertDialog d = openTextSize();
        slide(d, 0, KeyEvent.KEYCODE_DPAD_RIGHT);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // The stored size reaches the HTML's CSS after the dialog's Set.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("font-size:" + fontSize() + "pt"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as Android: a link no app opens
        try {
            // shouldOverrideUrlLoading returns true for the link no app opens.
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading((ZensanexWebView) main.container, "nohandler:page"));
        } finally {
            // Restored in finally so a failure here leaves later tests as before.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    /**
     * Runs the call on a new thread and waits for it to end, then gives the main looper 100 ms for
     * the work it posted.
     */
    private static void onJavaScriptThread(Runnable call) throws InterruptedException {
        Thread t = new Thread(call);
        t.start();
        t.join();
        idle(100);
    }

    @Test
    public void blueMenusChangeTheTextAndTheChoiceSurvivesARestart() {
        start(0);
        assertTrue(page().contains("one-year cycle"));
        // The menu for item kind 8 lists "Two-year cycle" as its second row.
        tapMenuButton(item(i -> Univ.which(i) == 8));
        ListPopupWindowAtPoint popup = main.blueArrowPopup;
        assertTrue(popup.isShowing());
        assertEquals("Two-year cycle", popup.getListView().getAdapter().getItem(1));
        popup.performItemClick(1);
        idle(100);
        assertNull(main.blueArrowPopup);
        assertTrue(page().contains("two-year cycle"));

        tapMenuButton(item(i -> Univ.which(i) == 42)); // not shown: advances in place
        assertNull(main.blueArrowPopup);
        assertTrue(page().contains("Gloria Patri"));

        // The daytime item's menu opens DaytimeSettingsFragment in webFrame instead of a popup.
        tapMenuButton(item(i -> Univ.which(i) == Univ.CONTENT_DAYTIME));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.webFrame) instanceof DaytimeSettingsFragment);

        // Destroy, reset the engine and launch again: both choices come back from what the app
        // stored.
        controller.pause().stop().destroy();
        newProcessEngine();
        start(0);
        assertTrue(page().contains("two-year cycle") && page().contains("Gloria Patri"));
    }

    @Test
    public void tappingATipDoesWhatItOffersAndRemovesIt() {
        Univ.set(Univ.UPDATE_AVAILABLE, 1); // as UpdateCheck does when a newer version is out
        start(0);
        View tip = item(i -> Univ.whichTip(i) == Univ.UpdateAvailableTip);
        // A tap in the tip's centre opens the update page, and afterwards no item is that tip.
        tap(tip, tip.getWidth() / 2f, tip.getHeight() / 2f);
        assertEquals(UpdateCheck.UpdatePageURL(), shadowOf(main).getNextStartedActivity().getDataString());
        for (int i = 0; i < Univ.typeNumbersOfAllItems(-1).length; i++)
            assertNotEquals(Univ.UpdateAvailableTip, Univ.whichTip(i));
    }

    @Test
    public void longPressSelectsCopyCopiesAndATapClears() {
        start(0);
        View para = item(i -> Univ.plainText(i, false).startsWith("Today is"));
        // An 800 ms hold near the paragraph's start selects its first word, "Today".
        press(para, 2, 5, 800);
        UnivTextRangeView overlay = null;
        // The overlay is found among the text view's children; if there were several, the last
        // would be kept.
        for (int i = 0; i < text().getChildCount(); i++)
            if (text().getChildAt(i) instanceof UnivTextRangeView) overlay = (UnivTextRangeView) text().getChildAt(i);
        assertTrue(overlay.isDisplaying() && overlay.startLolly.getHeight() > 0 && overlay.endLolly.getHeight() > 0);
        ListPopupWindowAtPoint copy = main.blueArrowPopup;
        assertTrue(copy.isShowing());
        assertEquals("Copy", copy.getListView().getAdapter().getItem(0));
        copy.performItemClick(0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Today", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A tap near the overlay's bottom clears the shared selection and hides the overlay.
        tap(overlay, overlay.getWidth() / 2f, overlay.getHeight() - 4);
        assertTrue(ZensanexState.state.selectedRange.get().isEmpty());
        assertFalse(overlay.isDisplaying());
    }

    @Test
    public void textSizeDialogSetStoresAndRedrawsCancelChangesNothing() {
        start(0);
        ZensanexDisplaySettings before = new ZensanexDisplaySettings().loadFromPreferences(main);
        // The background colour before the changes, compared after Set to show the page was
        // redrawn.
        int background = ((ColorDrawable) text().getBackground()).getColor();
        AlertDialog d = openTextSize();
        slide(d, 0, KeyEvent.KEYCODE_DPAD_RIGHT);
        slide(d, 1, KeyEvent.KEYCODE_DPAD_LEFT);
        // Clicks whichever font style is not the current one, so Set must flip it.
        d.findViewById(before.getSerifFontMode() ? R.id.modern : R.id.classic).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        ZensanexDisplaySettings after = new ZensanexDisplaySettings().loadFromPreferences(main);
        assertTrue(after.getFontSize72() > before.getFontSize72());
        assertNotEquals(before.getSerifFontMode(), after.getSerifFontMode());
        assertTrue(after.getDoubleEndedBrightness() < before.getDoubleEndedBrightness());
        assertNotEquals(background, ((ColorDrawable) text().getBackground()).getColor()); // redrawn with them

        background = ((ColorDrawable) text().getBackground()).getColor();
        // Clears the flag so wasInvalidated reports only the redraw caused by the colour change.
        shadowOf(item(i -> i == 0)).clearWasInvalidated();
        d = openTextSize();
        dragTheColour(d.getWindow().getDecorView()); // the colour alone: the text is redrawn in it
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertNotEquals(background, ((ColorDrawable) text().getBackground()).getColor());
        assertTrue(shadowOf(item(i -> i == 0)).wasInvalidated());

        d = openTextSize();
        slide(d, 0, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Cancel keeps the size the first dialog stored, exactly.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertEquals(after.getFontSize72(), fontSize(), 0);
    }

    @Test
    public void pinchZoomChangesTheSizeUnlessSuppressed() {
        start(0);
        float size = fontSize();
        // Each pinch opens two fingers from 200 to 340 px apart on the first item.
        pinch(item(i -> i == 0));
        float zoomed = fontSize();
        assertTrue(zoomed > size);
        ZensanexState.state.setSuppressingPinchZoom(true); // Settings > Display's switch
        // With zoom suppressed the shared gesture detector is gone, so the second pinch changes
        // nothing.
        assertNull(MainActivity.scaleGestureDetector);
        pinch(item(i -> i == 0));
        assertEquals(zoomed, fontSize(), 0);
    }
}
