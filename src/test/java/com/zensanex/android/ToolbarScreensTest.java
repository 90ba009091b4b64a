package com.zensanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zensanex.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToolbarScreensTest {

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static View toolbar(MainActivity main) { return main.rootFrame.getChildAt(1); }

    private static String topBar(MainActivity main) {
        return ((TextView) ((ViewGroup) ((ViewGroup) main.rootFrame.getChildAt(0)).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** Opens a button's popup menu and returns it. */
    private static Menu open(View button) {
        button.performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /** Chooses an item of the latest popup menu; the menu then closes, as Android closes it. */
    private static void choose(int id) {
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(id));
        PopupMenu.OnDismissListener d = ReflectionHelpers.getField(m, "mOnDismissListener");
        if (d != null) d.onDismiss(m);
        idle();
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }

    private static View top(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.webFrame).getView();
    }

    @Test
    public void hoursMenuTicksTheCurrentHourAndShowsTheChosenOne() {
        MainActivity main = Host.start();
        int now = ZensanexState.state.hour.hour, other = now == 3 ? 4 : 3;
        Menu menu = open(toolbar(main).findViewById(R.id.button4));
        assertEquals(Utilities.hourMenu.length, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            String title = menu.getItem(i).getTitle().toString();
            assertTrue(title, title.startsWith(Univ.hourName(menu.getItem(i).getItemId())));
            assertEquals(title, menu.getItem(i).getItemId() == now, title.endsWith("\u2713"));
        }
        choose(other);
        assertEquals(other, Univ.getHour());
        assertTrue(topBar(main).contains(Univ.hourName(other)));
        assertTrue(Univ.plainText(-1, false).contains(other == 3 ? "Magnificat" : "Benedictus"));
    }

    @Test
    public void dateButtonOpensTheCalendarAndTheChosenDayShows() {
        MainActivity main = Host.start();
        FragmentManager fm = main.getFragmentManager();
        int today = ZensanexState.state.dateAndCommon.yyyymmdd, y = today / 10000;
        toolbar(main).findViewById(R.id.button1).performClick();
        idle();
        CalendarPageView cal = (CalendarPageView) top(main);
        ListView list = (ListView) cal.getChildAt(2);
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals((y - 1) * 10000, cal.itemList[0]);
        assertEquals((y + 1) * 10000 + 1, cal.itemList[cal.itemCount - 1]);
        int christmas = java.util.Arrays.binarySearch(cal.itemList, 0, cal.itemCount, y * 10000 + 1225);
        assertTrue(texts(list.getAdapter().getView(christmas, null, list)).contains("Nativity"));
        list.performItemClick(null, 0, cal.itemList[0]); // previous year
        assertEquals((y - 1) * 10000 + 1231, cal.getSelectedDate());
        assertEquals((y - 2) * 10000, cal.itemList[0]);
        ViewGroup buttons = (ViewGroup) cal.getChildAt(3);
        buttons.getChildAt(4).performClick(); // Pick date
        assertNotNull(cal.datePicker);

        // Special...: headings are not choosable; a common is sent with the day
        Menu commons = open(buttons.getChildAt(2));
        assertFalse(commons.getItem(1).isEnabled());
        choose(902);
        assertEquals((y - 1) * 10000 + 1231, ZensanexState.state.dateAndCommon.yyyymmdd);
        assertEquals(902, ZensanexState.state.dateAndCommon.common);
        assertEquals(0, fm.getBackStackEntryCount());

        // "None" means no common; then a day of the list, then Today
        toolbar(main).findViewById(R.id.button1).performClick();
        idle();
        open(((ViewGroup) ((ViewGroup) top(main)).getChildAt(3)).getChildAt(2));
        choose(1);
        assertEquals(0, ZensanexState.state.dateAndCommon.common);
        toolbar(main).findViewById(R.id.button1).performClick();
        idle();
        cal = (CalendarPageView) top(main);
        int day = cal.itemList[5];
        ((ListView) cal.getChildAt(2)).performItemClick(null, 5, day);
        idle();
        assertEquals(day, Univ.getDate());
        assertTrue(topBar(main).contains(Utilities.ddMMMyyyy(day)));
        toolbar(main).findViewById(R.id.button1).performClick();
        idle();
        ((ViewGroup) ((ViewGroup) top(main)).getChildAt(3)).getChildAt(0).performClick();
        idle();
        assertEquals(Utilities.today(), Univ.getDate());
        assertEquals(0, fm.getBackStackEntryCount());
    }

    @Test
    public void localCalendarMenuGoesDownALevelAndTheToolbarStillHides() {
        MainActivity main = Host.start();
        toolbar(main).findViewById(R.id.button1).performClick();
        idle();
        View calendarButton = ((CalendarPageView) top(main)).toolbarView.findViewById(R.id.button2);
        Menu menu = open(calendarButton);
        int canada = -1;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().contains("Canada")) canada = menu.getItem(i).getItemId();
        choose(canada);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the menu reopens one level down
        menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        int quebec = -1;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().contains("Quebec")) quebec = menu.getItem(i).getItemId();
        choose(quebec);
        assertEquals("can.qc", ZensanexState.state.localCalendar.code);
        assertTrue(((TextView) calendarButton).getText().toString().contains("Quebec"));

        ((CalendarPageView) top(main)).toolbarView.findViewById(R.id.button1).performClick(); // back
        idle();
        main.onSingleClick(); // show the toolbar: it hides again by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(ZensanexState.state.toolbarVisibility.isVisible());
        assertEquals(View.GONE, toolbar(main).getVisibility());
    }

    @Test
    public void aboutShowsVersionsAndDiagnosticsWithRegistrationEntry() {
        MainActivity main = Host.start();
        open(toolbar(main).findViewById(R.id.button2));
        choose(0);
        AlertDialog about = (AlertDialog) ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("about")).getDialog();
        String text = texts(about.getWindow().getDecorView());
        assertTrue(text, text.contains("Version " + Utilities.ProgramVersion(main)));
        assertTrue(text, text.contains("Database version " + Univ.version()));
        assertTrue(text, text.contains(AppStoreRegion.region.reportableString()));
        assertTrue(text, text.contains("Technical data"));
        about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog entry = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(entry != about && entry.isShowing());
        assertFalse(entry.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        find(entry.getWindow().getDecorView(), EditText.class).setText("123-456-789");
        assertTrue(entry.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void aboutThisPageShowsThePagesHelpWithIndexAndBack() throws Exception {
        MainActivity main = Host.start();
        for (Utilities.MenuEntry e : Utilities.hourMenu) {
            ZensanexState.state.hour.set(e.itemCode);
            main.getAssets().open("About/" + Univ.pageNameForAbout() + ".htm").close();
        }
        ZensanexState.state.hour.set(4);
        open(toolbar(main).findViewById(R.id.button2));
        choose(2);
        AlertDialog dialog = (AlertDialog) ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("about")).getDialog();
        WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/About/lauds.htm", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl()); // Robolectric's WebView keeps no history
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("file:///android_asset/About/index.htm", shadowOf(page).getLastLoadedUrl());
        main.getAssets().open("About/index.htm").close();
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("file:///android_asset/About/lauds.htm", page.getOriginalUrl());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void dailyBooksCatalogueDetailAndTheBookInItsHour() {
        MainActivity main = Host.start();
        FragmentManager fm = main.getFragmentManager();
        open(toolbar(main).findViewById(R.id.button2));
        choose(4);
        ViewGroup catalogue = (ViewGroup) top(main);
        ListView list = (ListView) catalogue.getChildAt(1);
        String[] books = Books.catalogue();
        assertEquals(books.length, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("Introduction to the Devout Life"));
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(2, fm.getBackStackEntryCount());
        BkDetailPageView detail = (BkDetailPageView) top(main);
        String text = texts(detail);
        assertTrue(text, text.contains("Read free sample") && text.contains("Buy Daily Book for $2.99"));
        findByText(detail, "Buy Daily Book for $2.99").performClick(); // nothing is sold in this flavour
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        find(detail, android.widget.CheckBox.class).performClick(); // read it
        android.widget.Spinner where = find(detail, android.widget.Spinner.class);
        where.setSelection(0); // Morning Prayer
        idle();
        detail.toolbarView.findViewById(R.id.button1).performClick(); // back to the catalogue
        idle();
        assertEquals(1, fm.getBackStackEntryCount());
        ((ViewGroup) catalogue.getChildAt(0)).findViewById(R.id.button1).performClick();
        idle();
        assertEquals(0, fm.getBackStackEntryCount());

        ZensanexState.state.hour.set(4);
        idle();
        String page = Univ.plainText(-1, false);
        assertTrue(page, page.contains("chapter 1") && page.contains("page 1 of 2"));
        BookControlBarView.Top bar = find(main.rootFrame, BookControlBarView.Top.class);
        assertNotNull(find(main.rootFrame, BookControlBarView.Bottom.class));
        bar.getChildAt(0).performClick(); // next page
        idle();
        assertTrue(Univ.plainText(-1, false).contains("page 2 of 2"));
        bar = find(main.rootFrame, BookControlBarView.Top.class);
        bar.getChildAt(2).performClick(); // the chapter menu
        idle();
        assertNotNull(main.blueArrowPopup);
        main.closeMenu();
        bar.getChildAt(0).performClick(); // the last page of the sample: the end-of-book dialog
        idle();
        AlertDialog end = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(texts(end.getWindow().getDecorView()).contains("end of this book"));
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // close the book
        idle();
        assertNull(find(main.rootFrame, BookControlBarView.Top.class));
    }

    private static View findByText(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = findByText(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void videoContactTwitterAndCopyPage() {
        MainActivity main = Host.start();
        View info = toolbar(main).findViewById(R.id.button2), share = toolbar(main).findViewById(R.id.button3);
        assertNull(open(info).findItem(5)); // no subscriptions to manage
        choose(3);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.liturgy-publisher.example/videos.htm", video.getDataString());
        open(info);
        choose(1);
        assertEquals("https://www.liturgy-publisher.example/contact.htm", shadowOf(main).getNextStartedActivity().getDataString());
        open(share);
        choose(1);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://www.liturgy-publisher.example/"));
        open(share);
        choose(0);
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Univ.plainText(-1, false), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
