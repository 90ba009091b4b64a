/*
 * Builds the calendar page's toolbar: a back button at the left, a settings icon at the right, and
 * between them a text button naming the current local calendar. Both the text button and the
 * settings icon open the same hierarchical menu of local calendars, built from Univ.LocalCalendars
 * and rebuilt whenever the shared localCalendar state changes. Choosing an entry updates the
 * calendar code and the related mass setting, and reopens the menu when the entry has further
 * levels.
 */
package com.zensanex.android;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Observable;

public class CalendarToolbarView extends ToolbarBaseView {
    /**
     * Page that owns this toolbar; its observer receives the back action.
     */
    final CalendarPageView parent;

    public CalendarToolbarView(CalendarPageView parent) {
        super(parent.getContext());
        this.parent = parent;
        {
            View b = backButton();
            RelativeLayout.LayoutParams b1Layout = layoutOfButton(b);
            b1Layout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            b1Layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            b1Layout.leftMargin = Utilities.metric(this, 0);
            b.setLayoutParams(b1Layout);
            b.setId(R.id.button1);
            addView(b);
        }
        {
            View b = localCalendarButton();
            RelativeLayout.LayoutParams b2Layout = layoutOfButton(b);
            b2Layout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            // Stretched between the back and settings buttons, so it takes the remaining width;
            // button3 is named here before it is added, which RelativeLayout resolves at layout
            // time.
            b2Layout.addRule(RelativeLayout.RIGHT_OF, R.id.button1);
            b2Layout.addRule(RelativeLayout.LEFT_OF, R.id.button3);
            b.setLayoutParams(b2Layout);
            b.setId(R.id.button2);
            addView(b);
        }
        {
            View b = settingsButton();
            RelativeLayout.LayoutParams b3Layout = layoutOfButton(b);
            b3Layout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            b3Layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            b3Layout.rightMargin = Utilities.metric(this, 1);
            b.setLayoutParams(b3Layout);
            b.setId(R.id.button3);
            addView(b);
        }
        setToolbarColour();
    }
    private ImageButton backButton() {
        ImageButton b = buttonWithImage(R.drawable.ic_arrow_back_black_24dp);
        b.setContentDescription("Back to Text");
        b.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parent.observer.onBackButton();
                }
            });
        return b;
    }
    /**
     * Recurses to the parent before adding the entry itself, so the list runs from the outermost
     * ancestor down to iEntry, and a negative index ends the recursion; entry 5 with parent 2,
     * whose parent is -1, appends 2 then 5.
     */
    @SuppressWarnings("SameParameterValue")
    private static void appendSelfAndAncestors(ArrayList<Utilities.MenuEntry> menuItems, final Univ.LocalCalendars.Entry[] codeTable, int iEntry) {
        if (iEntry < 0) { return; }
        final String lArrow = "◀";
        appendSelfAndAncestors(menuItems, codeTable, codeTable[iEntry].parentIndex);
        menuItems.add(new Utilities.MenuEntry(iEntry, lArrow + '\uFE0E' + ' ' + codeTable[iEntry].name));
    }
    /**
     * Rebuilds the whole menu for b around the current local calendar: ancestors, the selection,
     * its children, then its siblings. Entry ids are table indexes, which execute uses to look up
     * codes.
     */
    private void BuildAndAttachLocalCalendarMenu(View b) {
        final ArrayList<Utilities.MenuEntry> menuItems = new ArrayList<>();
        final Univ.LocalCalendars.Entry[] codeTable = Univ.LocalCalendars.build();
        int codeLength = codeTable.length, iSelection =
                Univ.LocalCalendars.findCode(codeTable, ZensanexState.state.localCalendar.code);
        // An unknown code falls back to index 0.
        if (iSelection < 0) {
            iSelection = 0;
        }
        // A final copy, so that the anonymous chosen-item source can read it.
        final int chosenCode = iSelection;
        menuItems.clear();
        // Ancestors are listed only when the selection is past index 1; the walk starts at its
        // parent, so the selection itself is added just once, below.
        if (iSelection > 1) {
            appendSelfAndAncestors(menuItems, codeTable, codeTable[iSelection].parentIndex);
        }
        if (iSelection > 0) {
            // Ancestors come first, most abstract at the top, followed by the selection itself.
            menuItems.add(new Utilities.MenuEntry(iSelection, codeTable[iSelection].name));
        }
        String
                descendantLeader = " ▶",
                leader;
        boolean isTerminal;
        int iEntry;
        // Children of the selection
        for (iEntry = iSelection + 1; iEntry < codeLength; ++iEntry) {
            // The scan assumes that descendants follow their ancestor contiguously in the table,
            // and stops at the first later entry no deeper than the selection by nDots; children
            // that have children of their own get the ▶ marker.
            if (codeTable[iEntry].parentIndex == iSelection) {
                isTerminal = !Univ.LocalCalendars.hasChild(codeTable, iEntry);
                leader = isTerminal ? "" : descendantLeader;
                menuItems.add(new Utilities.MenuEntry(iEntry, codeTable[iSelection].name + " – " + codeTable[iEntry].name + leader));
            }
            else if (codeTable[iEntry].nDots <= codeTable[iSelection].nDots) {
                break;
            }
        }
        // Siblings of the selection
        int iParentIndex = codeTable[iSelection].parentIndex;
        // Siblings share the selection's parent; they are bracketed when the selection is past
        // index 1, and the scan stops at the first non-sibling no deeper than the selection.
        for (iEntry = iParentIndex + 1; iEntry < codeLength; ++iEntry) {
            if (codeTable[iEntry].parentIndex == iParentIndex) {
                if (iEntry != iSelection) {
                    isTerminal = !Univ.LocalCalendars.hasChild(codeTable, iEntry);
                    leader = isTerminal ? "" : descendantLeader;
                    menuItems.add(new Utilities.MenuEntry(iEntry,
                            (iSelection > 1 ? "(" + codeTable[iEntry].name + ")" : codeTable[iEntry].name) + leader));
                }
            }
            else if (codeTable[iEntry].nDots <= codeTable[iSelection].nDots) {
                break;
            }
        }
        AttachMenu(
                b,
                menuItems.toArray(new Utilities.MenuEntry[0]),
                new ToolbarBaseView.ChosenItemSource() { @Override public int chosenItem() { return chosenCode; } },
                new ToolbarBaseView.MenuCommand() {
                    // commandCode is the table index of the chosen entry; a null code is stored as
                    // a single space in both settings.
                    @Override public void execute(int commandCode) {
                        String oldCode, newCode;
                        boolean trivialChange;
                        oldCode = ZensanexState.state.localCalendar.code;
                        // A change is trivial when the new code is non-null and the entry is
                        // either a leaf or equal to the old code ignoring case; picking a
                        // different region that has children is non-trivial and reopens the menu.
                        trivialChange =
                                (newCode = codeTable[commandCode].code) != null &&
                                (!Univ.LocalCalendars.hasChild(codeTable, commandCode) ||
                                    newCode.equalsIgnoreCase(oldCode));
                        ZensanexState.state.calendarCode.set(newCode == null ? " " : newCode);
                        ZensanexState.state.massNAB.set(Univ.CalendarIsCountryDefaultingToNAB(newCode == null ? " " : newCode));
                        if (!trivialChange) {
                            // Reopen the menu to show the next level
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    b.callOnClick();
                                }
                            };
                            // Posting the reopen through a Handler 10 ms later lets this execute
                            // call return before the menu opens again.
                            Handler h = new Handler();
                            h.postDelayed(r, 10);
                        }
                    }
                });
    }
    /**
     * Text button that keeps its label and menu in step with the shared local calendar; only
     * stopObserving removes its registration.
     */
    class LocalCalendarButton extends ToolbarBaseView.TightTextButton implements ZensanexState.StoppableObserver {
        public LocalCalendarButton(Context c) {
            super(c);
            ZensanexState.state.localCalendar.addObserver(this);
        }
        @Override public void stopObserving() {
            ZensanexState.state.localCalendar.deleteObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            if (o instanceof ZensanexState.LocalCalendar) {
                updateButtonText();
                BuildAndAttachLocalCalendarMenu(this);
            }
        }
        public void updateButtonText() {
            // The non-breaking space keeps the ▾ on the same line as the name.
            setText(ZensanexState.state.localCalendar.name() + "\u00A0▾");
        }
    }
    private Button localCalendarButton() {
        LocalCalendarButton b = new LocalCalendarButton(getContext());
        InitButtonWithText(b, "");
        b.setSingleLine();
        // Ellipsizing at the start keeps the end of a long calendar name visible.
        b.setEllipsize(TextUtils.TruncateAt.START);
        b.updateButtonText();
        BuildAndAttachLocalCalendarMenu(b);
        return b;
    }
    /**
     * Icon-only counterpart that rebuilds the same menu when the local calendar changes.
     */
    class SettingsButton extends ToolbarImageButton implements ZensanexState.StoppableObserver {
        SettingsButton(Context c) {
            super(c);
            ZensanexState.state.localCalendar.addObserver(this);
        }
        @Override public void stopObserving() {
            ZensanexState.state.localCalendar.deleteObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            if (o instanceof ZensanexState.LocalCalendar) {
                BuildAndAttachLocalCalendarMenu(this);
            }
        }
    }
    private ImageButton settingsButton() {
        SettingsButton b = new SettingsButton(getContext());
        InitButtonWithImage(b, R.drawable.ic_settings_black_24dp);
        b.setContentDescription("Choose Local Calendar");
        BuildAndAttachLocalCalendarMenu(b);
        return b;
    }

    void dummyFunction() { logDebug(null); }

    @SuppressWarnings("SameParameterValue")
    private static void logDebug(String message) {
        Log.d("U-CalendarToolbarView", message);
    }
    boolean falsity() { return false; }
}
