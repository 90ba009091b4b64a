/*
 * Robolectric tests for the toolbar's buttons and the screens they open: the hour menu, the
 * calendar page and its menus, the About dialogs, the daily-books catalogue and reader, and the
 * share and info menus. Each test gets a freshly started activity from start(); in the root frame,
 * child 0 holds the top bar and child 1 the toolbar, and top() reaches the screen shown in
 * R.id.webFrame. Popup menus are opened with a real click and answered through ShadowPopupMenu,
 * then the engine and ZensanexState are read back to check the hour, date, common or book page.
 * Observer counts taken at the start show that closed screens stop observing the shared state.
 */
package com.zensanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zensanex.android.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToolbarScreensTest {
    private MainActivity main;

    @Before
    public void start() { main = Host.start(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The toolbar is the root frame's second child.
     */
    private View button(int id) { return main.rootFrame.getChildAt(1).findViewById(id); }

    /**
     * Text of the first child of the top bar container, which holds the hour name and the date.
     */
    private String topBar() { return texts(((ViewGroup) main.rootFrame.getChildAt(0)).getChildAt(0)); }

    private static Menu open(View button) {
        button.performClick();
        // The popup the click just opened; its items' ids are what choose takes.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /** Chooses an item of the latest popup menu, which then closes as Android closes it. */
    private static void choose(int id) {
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the item's click listener directly, then reads the dismiss listener from
        // PopupMenu's private mOnDismissListener field and calls it, since the listener call alone
        // doesn't dismiss the menu.
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(id));
        PopupMenu.OnDismissListener d = ReflectionHelpers.getField(m, "mOnDismissListener");
        if (d != null) d.onDismiss(m);
        idle();
    }

    private static int item(Menu menu, String part) {
        // Id of the first item whose title contains the text, or -1 when none does.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().contains(part)) return menu.getItem(i).getItemId();
        return -1;
    }

    private static String texts(View v) {
        // Text of v and then of each descendant, depth-first, one per line.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private <T> T find(Class<T> c) { return find(main.rootFrame, c, null); }

    private static <T> T find(View v, Class<T> c, String text) {
        // When text is given, the match is cast to TextView and its text must be equal, so c must
        // then be a TextView type.
        if (c.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c, text);
            if (t != null) return t;
        }
        return null;
    }

    private View top() { return main.getFragmentManager().findFragmentById(R.id.webFrame).getView(); }

    private View calendarButton(int i) {
        ViewGroup cal = (ViewGroup) top();
        // The calendar page's last child is its button row, and i picks a button in it (0 Today, 2
        // the commons menu, 4 Pick date).
        return ((ViewGroup) cal.getChildAt(cal.getChildCount() - 1)).getChildAt(i);
    }

    private void openCalendar() {
        // The toolbar's first button opens the calendar.
        button(R.id.button1).performClick();
        idle();
    }

    private AlertDialog dialog() {
        // The About dialogs are DialogFragments tagged "about".
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("about")).getDialog();
    }

    @Test
    public void hoursMenuTicksTheCurrentHourAndShowsTheChosenOne() {
        // Whichever of 3 and 4 isn't current, so choosing it always changes the hour.
        int now = ZensanexState.state.hour.hour, other = now == 3 ? 4 : 3;
        Menu menu = open(button(R.id.button4));
        assertEquals(Utilities.hourMenu.length, menu.size());
        // Item ids are hour codes; only the current hour's title ends with two no-break spaces and
        // a check mark.
        for (int i = 0, h; i < menu.size(); i++)
            assertEquals(Univ.hourName(h = menu.getItem(i).getItemId()) + (h == now ? "\u00A0\u00A0\u2713" : ""), menu.getItem(i).getTitle().toString());
        choose(other);
        assertEquals(other, Univ.getHour());
        assertTrue(topBar().contains(Univ.hourName(other)));
        // The check tells the two hours apart by canticle: Magnificat for 3, Benedictus for 4.
        assertTrue(Univ.plainText(-1, false).contains(other == 3 ? "Magnificat" : "Benedictus"));
    }

    @Test
    public void dateButtonOpensTheCalendarAndTheChosenDayShows() {
        FragmentManager fm = main.getFragmentManager();
        int observers = ZensanexState.state.hoursPsalmPrayers.countObservers();
        int y = ZensanexState.state.dateAndCommon.yyyymmdd / 10000;
        openCalendar();
        CalendarPageView cal = (CalendarPageView) top();
        ListView list = (ListView) cal.getChildAt(2);
        // itemList holds yyyymmdd values, and the last is 1 January of the following year.
        assertEquals((y + 1) * 10000 + 1, cal.itemList[cal.itemCount - 1]);
        // binarySearch needs itemList sorted in ascending order up to itemCount; the row for 25
        // December must name the Nativity.
        int christmas = java.util.Arrays.binarySearch(cal.itemList, 0, cal.itemCount, y * 10000 + 1225);
        assertTrue(texts(list.getAdapter().getView(christmas, null, list)).contains("Nativity"));
        // Row 0 selects 31 December of the previous year.
        list.performItemClick(null, 0, cal.itemList[0]); // the previous year
        assertEquals((y - 1) * 10000 + 1231, cal.getSelectedDate());
        calendarButton(4).performClick(); // Pick date
        assertNotNull(cal.datePicker);
        // Item 1 of the commons menu is a heading and can't be chosen.
        assertFalse(open(calendarButton(2)).getItem(1).isEnabled()); // Special...: a heading
        choose(902);
        assertEquals((y - 1) * 10000 + 1231, ZensanexState.state.dateAndCommon.yyyymmdd);
        // Choosing common 902 applies it to the selected date and closes the calendar.
        assertEquals(902, ZensanexState.state.dateAndCommon.common);
        assertTrue(Univ.plainText(-1, false).contains("Common of the Blessed Virgin Mary")); // the common's celebration
        assertEquals(0, fm.getBackStackEntryCount());

        openCalendar(); // "None" is no common
        open(calendarButton(2));
        // Item 1 is "None", which clears the common to 0.
        choose(1);
        assertEquals(0, ZensanexState.state.dateAndCommon.common);
        openCalendar(); // a day of the list
        cal = (CalendarPageView) top();
        int day = cal.itemList[5];
        ((ListView) cal.getChildAt(2)).performItemClick(null, 5, day);
        idle();
        // Tapping a day of the list shows that date, and the top bar shows it formatted.
        assertEquals(day, Univ.getDate());
        assertTrue(topBar().contains(Utilities.ddMMMyyyy(day)));
        openCalendar();
        calendarButton(0).performClick(); // Today
        idle();
        assertEquals(Utilities.today(), Univ.getDate());
        assertEquals(0, fm.getBackStackEntryCount());
        assertEquals(observers, ZensanexState.state.hoursPsalmPrayers.countObservers()); // closed calendars observe no more
    }

    @Test
    public void localCalendarMenuGoesDownALevelAndTheToolbarStillHides() {
        openCalendar();
        // The calendar page's own toolbar, whose second button opens the local-calendar menu.
        View calendarButton = ((CalendarPageView) top()).toolbarView.findViewById(R.id.button2);
        choose(item(open(calendarButton), "Canada"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // it reopens one level down
        choose(item(ShadowPopupMenu.getLatestPopupMenu().getMenu(), "Quebec"));
        // The second level's Quebec entry sets the local calendar code "can.qc" and renames the
        // button.
        assertEquals("can.qc", ZensanexState.state.localCalendar.code);
        assertTrue(((TextView) calendarButton).getText().toString().contains("Quebec"));

        ((CalendarPageView) top()).toolbarView.findViewById(R.id.button1).performClick(); // back
        idle();
        main.onSingleClick(); // the toolbar shows, then hides by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // After seven seconds the toolbar row is GONE.
        assertEquals(View.GONE, main.rootFrame.getChildAt(1).getVisibility());
    }

    @Test
    public void aboutShowsVersionsAndDiagnosticsWithRegistrationEntry() {
        open(button(R.id.button2));
        // Item 0 of the info menu opens About.
        choose(0);
        AlertDialog about = dialog();
        String text = texts(about.getWindow().getDecorView());
        assertTrue(text, text.contains("Version " + Utilities.ProgramVersion(main)) && text.contains("Technical data")
                && text.contains("Database version " + Univ.version()) && text.contains(AppStoreRegion.region.reportableString()));
        about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        // About's negative button leads on to the code entry, whose OK starts disabled.
        assertFalse(entry.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()); // the code entry (ServerJobsTest sends one)
    }

    @Test
    public void aboutThisPageShowsThePagesHelpWithIndexAndBack() throws Exception {
        // Opening each hour's About page and the index throws if any asset is missing.
        for (Utilities.MenuEntry e : Utilities.hourMenu) {
            ZensanexState.state.hour.set(e.itemCode);
            main.getAssets().open("About/" + Univ.pageNameForAbout() + ".htm").close();
        }
        main.getAssets().open("About/index.htm").close();
        ZensanexState.state.hour.set(4);
        open(button(R.id.button2));
        // At hour 4, item 2 opens that hour's page, lauds.htm.
        choose(2);
        AlertDialog dialog = dialog();
        WebView page = find(dialog.getWindow().getDecorView(), WebView.class, null);
        String lauds = "file:///android_asset/About/lauds.htm";
        assertEquals(lauds, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(lauds); // Robolectric's WebView keeps no history
        // The neutral button loads the index.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("file:///android_asset/About/index.htm", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        // The negative button goes back to the page that was showing before.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(lauds, page.getOriginalUrl());
    }

    @Test
    public void dailyBooksCatalogueDetailAndTheBookInItsHour() {
        int observers = ZensanexState.state.bookContentUpdate.countObservers();
        open(button(R.id.button2));
        // Item 4 of the info menu opens the catalogue, with one row per catalogue book.
        choose(4);
        ViewGroup catalogue = (ViewGroup) top();
        ListView list = (ListView) catalogue.getChildAt(1);
        assertEquals(Books.catalogue().length, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        idle();
        // The detail page is pushed as the second back-stack entry, on top of the catalogue.
        assertEquals(2, main.getFragmentManager().getBackStackEntryCount());
        BkDetailPageView detail = (BkDetailPageView) top();
        assertTrue(texts(detail).contains("Read free sample"));
        find(detail, TextView.class, "Buy Daily Book for $2.99").performClick(); // nothing is sold here
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        find(detail, android.widget.CheckBox.class, null).performClick(); // read it
        // Ticks the book to be read and picks spinner position 0, which sets it to Morning Prayer.
        find(detail, android.widget.Spinner.class, null).setSelection(0); // at Morning Prayer
        idle();
        detail.toolbarView.findViewById(R.id.button1).performClick(); // back to the catalogue
        idle();
        catalogue.getChildAt(0).findViewById(R.id.button1).performClick();
        idle();
        // Closing the detail and then the catalogue empties the back stack.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        assertEquals(observers, ZensanexState.state.bookContentUpdate.countObservers()); // closed pages observe no more

        ZensanexState.state.hour.set(4);
        idle();
        // Back at hour 4, the page carries the book's first chapter, page 1 of 2, with control
        // bars at its top and bottom.
        assertTrue(Univ.plainText(-1, false).contains("Introduction to the Devout Life, chapter 1: What true devotion is (page 1 of 2)"));
        BookControlBarView.Top bar = find(BookControlBarView.Top.class);
        assertNotNull(find(BookControlBarView.Bottom.class));
        // Top bar child 0 goes to the next page and child 1 to the previous one; the bar is looked
        // up again after each click because the page is rebuilt.
        bar.getChildAt(0).performClick(); // next page
        idle();
        assertTrue(Univ.plainText(-1, false).contains("page 2 of 2"));
        find(BookControlBarView.Top.class).getChildAt(1).performClick(); // previous page
        idle();
        assertTrue(Univ.plainText(-1, false).contains("page 1 of 2"));
        find(BookControlBarView.Top.class).getChildAt(0).performClick();
        idle();
        bar = find(BookControlBarView.Top.class);
        bar.getChildAt(2).performClick(); // the chapter menu
        // Child 2 opens the chapter popup, which closeMenu dismisses.
        assertNotNull(main.blueArrowPopup);
        main.closeMenu();
        bar.getChildAt(0).performClick(); // at the end of the sample: the end-of-book dialog
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(end.getWindow().getDecorView()).contains("end of this book"));
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // close the book
        idle();
        // Closing the book removes its control bar from the page.
        assertNull(find(BookControlBarView.Top.class));
    }

    @Test
    public void videoContactTwitterAndCopyPage() {
        View info = button(R.id.button2), share = button(R.id.button3);
        assertNull(open(info).findItem(5)); // no subscriptions to manage
        // Item 3 of the info menu opens the videos page with ACTION_VIEW, and item 1 opens the
        // contact page.
        choose(3);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.liturgy-publisher.example/videos.htm", video.getAction() + " " + video.getDataString());
        open(info);
        choose(1);
        assertEquals("https://www.liturgy-publisher.example/contact.htm", shadowOf(main).getNextStartedActivity().getDataString());
        open(share);
        choose(1);
        // Sharing starts a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the site
        // address.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " https://www.liturgy-publisher.example/", send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        open(share);
        choose(0);
        // Copy page puts the page's plain text on the clipboard.
        assertEquals(Univ.plainText(-1, false), main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }
}
