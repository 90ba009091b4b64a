/*
 * Builds the main screen's toolbar as a RelativeLayout of seven buttons: three chained in from the
 * left edge, three from the right edge and one centred, each handing its clicks or menu choices to
 * the owning MainActivity. The toolbar and two of its buttons observe the shared ZensanexState, so
 * date, hour and content changes refresh button text or visibility. Toolbar visibility changes
 * fade the bar in or out, and brightness changes recolour it. Each observer added in a constructor
 * has a matching deleteObserver in that class's stopObserving, and popup menu dismissal is
 * reported back to the visibility state.
 */
package com.zensanex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

public class MainToolbarView extends ToolbarBaseView implements ZensanexState.StoppableObserver {

    /**
     * Item codes are fixed per action and differ from list positions; the menu command switches on
     * the code, so entries can be reordered, removed or inserted without changing what each one
     * does.
     */
    final static Utilities.MenuEntry[] infoMenu =
		new Utilities.MenuEntry[]
			{new Utilities.MenuEntry(0, "About " + UnivApplication.upgradedAppName()),
			 new Utilities.MenuEntry(2, "About This Page"),
			 new Utilities.MenuEntry(4, "Daily Books"),
			 new Utilities.MenuEntry(3, "Video Instructions"),
			 new Utilities.MenuEntry(1, "Contact Us")};

	final static Utilities.MenuEntry[] shareMenu =
		new Utilities.MenuEntry[]
			{new Utilities.MenuEntry(0, "Copy Page"),
			 new Utilities.MenuEntry(1, "Twitter")};

	private final MainActivity mainActivity;

	public MainToolbarView(MainActivity mainActivity, Context context) {
		super(context);
		this.mainActivity = mainActivity;
		ZensanexState.state.doubleEndedBrightness.addObserver(this);

		// The bar starts in the visible state; after that, the system UI listener registered below
		// keeps the state in step.
		ZensanexState.state.toolbarVisibility.set(true);

		// Each button gets a resource id so a neighbour can anchor to it: 2 sits right of 1 and 3
		// right of 2, 6 sits left of 7 and 5 left of 6. Buttons 1 and 7 pin to the parent edges,
		// and 4 is centred independently of the rest.
		for (int i = 1; i <= 7; i++) {
			View button = buttonNumbered(i);
			RelativeLayout.LayoutParams buttonParams = layoutOfButton(button);

			buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			switch (i) {
				case 1:
					buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					buttonParams.leftMargin = Utilities.metric(this, 0);
					button.setId(R.id.button1);
					break;
				case 2:
					buttonParams.addRule(RelativeLayout.RIGHT_OF, R.id.button1);
					buttonParams.leftMargin = Utilities.metric(this, 5);
					button.setId(R.id.button2);
					break;
				case 3:
					buttonParams.addRule(RelativeLayout.RIGHT_OF, R.id.button2);
					buttonParams.leftMargin = Utilities.metric(this, 5);
					button.setId(R.id.button3);
					break;
				case 7:
					buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					buttonParams.rightMargin = Utilities.metric(this, 1);
					button.setId(R.id.button7);
					break;
				case 6:
					buttonParams.addRule(RelativeLayout.LEFT_OF, R.id.button7);
					buttonParams.rightMargin = Utilities.metric(this, 5);
					button.setId(R.id.button6);
					break;
				case 5:
					buttonParams.addRule(RelativeLayout.LEFT_OF, R.id.button6);
					buttonParams.rightMargin = Utilities.metric(this, 5);
					button.setId(R.id.button5);
					break;
				case 4:
					buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					button.setId(R.id.button4);
					break;
			}
			button.setLayoutParams(buttonParams);
			addView(button);
		}

		setToolbarColour();

		setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
			public void onSystemUiVisibilityChange(int visibility) {
				// The toolbar counts as visible whenever the hide-navigation flag is clear; all
				// other flag bits are ignored.
				boolean visible = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
				ZensanexState.state.toolbarVisibility.set(visible);
			}
		});
	}

	private static void logDebug(String text) {
		Log.d("U-MainToolbarView", text);
	}

	void dummyFunction() {
		logDebug(null);
	}

	private Button datesButton() {
		DatesButton button = new DatesButton(getContext());
		// This placeholder text is replaced at once by updateButtonText with the current day.
		InitButtonWithText(button,"18\u00A0\u25BE");
		button.updateButtonText();
		button.setContentDescription("Select Date");
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View btn)
			{
				// The go-to-date tip is marked as shown before the click is passed to
				// MainActivity.onDateButton.
				Univ.tipHasBeenShown(Univ.GoToDateTip);
				mainActivity.onDateButton(btn);
			}
		});
		return button;
	}

	/**
	 * Shows the day of the month from the shared date and keeps it current by observing
	 * dateAndCommon; update ignores notifications from any other observable.
	 */
	class DatesButton extends ToolbarBaseView.TightTextButton implements ZensanexState.StoppableObserver
	{
		private Paint measurePaint;

		public DatesButton(Context context)
		{
			super(context);
			this.measurePaint = new Paint();
			ZensanexState.state.dateAndCommon.addObserver(this);
		}

		public void stopObserving()
		{
			ZensanexState.state.dateAndCommon.deleteObserver(this);
		}

		public void update(Observable observable, Object obj) {
			if (observable instanceof ZensanexState.DateAndCommon)
				updateButtonText();
		}

		/**
		 * Overrides the width from the superclass measure so the button hugs its text. It adds the
		 * text's measured width at the current text size to Utilities.devicePixels(this, 8.0f),
		 * rounds up and keeps the measured height.
		 */
		protected void onMeasure(int horizontalMeasureSpec, int verticalMeasureSpec) {
			super.onMeasure(horizontalMeasureSpec, verticalMeasureSpec);
			CharSequence text = getText();
			this.measurePaint.setTextSize(getTextSize());
			setMeasuredDimension((int) Math.ceil(Utilities.devicePixels(this, 8.0f) + this.measurePaint.measureText(text, 0, text.length())), getMeasuredHeight());
		}

		public void updateButtonText() {
			int yyyymmdd = ZensanexState.state.dateAndCommon.yyyymmdd;

			// Takes the tens and units digits separately and concatenates them as strings, so a
			// leading zero survives. For example, a value ending in 07 gives "07" followed by a
			// non-breaking space and the down arrow.
			setText("" + (yyyymmdd / 10) % 10 + yyyymmdd % 10 + "\u00A0\u25BE");
		}
	}

	private ImageButton infoButton() {
		final ImageButton button = buttonWithImage(R.drawable.ic_info_outline_black_24dp);
		button.setContentDescription("Information");
		// The copy is needed because entries are removed and inserted. Index 2 is Daily Books
		// (code 4), which is dropped when the web view is used. A manage-subscriptions entry (code
		// 5) is then inserted at index 2, directly after About This Page.
		List<Utilities.MenuEntry> menuEntries = new ArrayList<Utilities.MenuEntry>(Arrays.asList(infoMenu));
		if (ZensanexState.useWebView()) {
			menuEntries.remove(2);
		}
		// A null name means no subscriptions entry is added.
		String s = Commerce.commerce.manageSubscriptionsMenuName();
		if (s != null) {
			menuEntries.add(2, new Utilities.MenuEntry(5, s));
		}
		AttachMenu(button, menuEntries.toArray(new Utilities.MenuEntry[0]), null, new ToolbarBaseView.MenuCommand()
		{
			@Override
			public void execute(int itemCode)
			{
				switch (itemCode) {
					case 0:
						mainActivity.performAboutZensanex(button);
						break;
					case 1:
						mainActivity.performContactUs(button);
						break;
					case 2:
						mainActivity.performAboutThisPage(button);
						break;
					case 3:
						mainActivity.performVideoInstructions(button);
						break;
					case 4:
						mainActivity.performDailyBooks(button);
						break;
					case 5:
						mainActivity.performManageSubscriptions(button);
						break;
				}
			}
		});
		return button;
	}

	private ImageButton shareButton() {
		final ImageButton button = buttonWithImage(R.drawable.ic_share_black_24dp);
		button.setContentDescription("Share");
		AttachMenu(button, shareMenu, null, new ToolbarBaseView.MenuCommand()
		{
			@Override
			public void execute(int itemCode)
			{
				switch (itemCode) {
					case 0 :
						mainActivity.performCopyPage(button);
						break;
					case 1 :
						mainActivity.performTwitter(button);
						break;
				}
			}
		});
		return button;
	}

	/**
	 * Works on a clone so the shared menu array passed in is never altered. Each slot in the copy
	 * is replaced with a new entry titled from Univ.hourName, and only the entry whose code equals
	 * chosenItem gets two non-breaking spaces and a tick appended.
	 */
	private Utilities.MenuEntry[] HoursMenuHighlightingChosenItem(Utilities.MenuEntry[] menu, int chosenItem) {
		Utilities.MenuEntry[] menuHighlightingChosenItem = menu.clone();
		for (int i = 0; i < menu.length; i++) {
			String title = Univ.hourName(menu[i].itemCode);
			if (menu[i].itemCode == chosenItem) {
				title = title + "\u00A0\u00A0\u2713";
			}
			menuHighlightingChosenItem[i] = new Utilities.MenuEntry(menu[i].itemCode, title);
		}
		return menuHighlightingChosenItem;
	}

	private Button hoursButton() {
		final Button button = buttonWithText("Hours\u00A0\u25BE");
		button.setContentDescription("Select Hour");
		// The tick for the current hour comes from preprocess, not from chosenItem, which always
		// returns -1.
		AttachMenu(button, Utilities.hourMenu, new ToolbarBaseView.ChosenItemSource() {
			@Override
			public Utilities.MenuEntry[] preprocess(Utilities.MenuEntry[] menu) {
				return HoursMenuHighlightingChosenItem(menu, ZensanexState.state.hour.hour);
			}

			@Override
			public int chosenItem() {
				return -1;
			}
		}, new ToolbarBaseView.MenuCommand() {
			@Override
			public void execute(int itemChosen) {
				// The go-to-hour tip is marked as shown only when a different hour is picked, but
				// the hour is set even when it is unchanged.
				if (itemChosen != ZensanexState.state.hour.hour) {
					Univ.tipHasBeenShown(Univ.GoToHourTip);
				}
				ZensanexState.state.hour.set(itemChosen);
			}
		});
		return button;
	}

	private ImageButton searchButton() {
		SearchButton button = new SearchButton(getContext());
		InitButtonWithImage(button, R.drawable.ic_search_black_24dp);
		button.updateButtonVisibility();
		button.setContentDescription("Search");
		button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View btn)
				{
					mainActivity.onSearchButton(btn);
				}
		});
		return button;
	}

	/**
	 * Observes both hour and music content changes and re-evaluates visibility on either.
	 * updateButtonVisibility sets INVISIBLE in every case, so the button keeps its layout space
	 * but is not drawn.
	 */
	class SearchButton extends ToolbarImageButton implements ZensanexState.StoppableObserver
	{
		public SearchButton(Context context)
		{
			super(context);
			ZensanexState.state.hour.addObserver(this);
			ZensanexState.state.musicContentUpdate.addObserver(this);
		}

		public void stopObserving()
		{
			ZensanexState.state.hour.deleteObserver(this);
			ZensanexState.state.musicContentUpdate.deleteObserver(this);
		}

		public void update(Observable observable, Object obj) {
			if (observable instanceof ZensanexState.Hour) {
				updateButtonVisibility();
			}
			else if (observable instanceof ZensanexState.MusicContentUpdate) {
				updateButtonVisibility();
			}
		}

		public void updateButtonVisibility()
		{
			setVisibility(View.INVISIBLE);
		}
	}

	private ImageButton settingsButton() {
		ImageButton button = buttonWithImage(R.drawable.ic_settings_black_24dp);
		button.setContentDescription("Settings");
		button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View btn)
				{
					mainActivity.onSettingsButton(btn);
				}
		});
		return button;
	}

	private ImageButton fontsButton() {
		ImageButton button = buttonWithImage(R.drawable.ic_format_size_black_24dp);
		button.setContentDescription("Text size");
		button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View btn)
				{
					mainActivity.onFontsButton(btn);
				}
		});
		return button;
	}

	/**
	 * Maps a slot number from the constructor loop to its button factory; numbers outside 1 to 7
	 * fall back to the dates button.
	 */
	private View buttonNumbered(int buttonNumber) {
		switch (buttonNumber) {
			case 1:
				return datesButton();
			case 2:
				return infoButton();
			case 3:
				return shareButton();
			case 4:
				return hoursButton();
			case 5:
				return searchButton();
			case 6:
				return settingsButton();
			case 7:
				return fontsButton();
			default:
				return datesButton();
		}
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Both branches recolour the bar. A visibility change also decides between an instant show and
	 * a 500 ms fade, based on whether the state reports a transition in progress.
	 */
	public void update(Observable observable, Object obj) {
		if (observable instanceof ZensanexState.ToolbarVisibility) {
			boolean justStartedOrStoppedBeingVisible = ZensanexState.state.toolbarVisibility.isDisappearing();
			boolean stateIsVisible = ZensanexState.state.toolbarVisibility.isVisible();
			setToolbarColour();
			// When no transition is in progress, the bar is shown at once at full opacity with no
			// animation.
			if (!justStartedOrStoppedBeingVisible) {
				setAlpha(1.0f);
				setVisibility(View.VISIBLE);
				return;
			}
			if (stateIsVisible) {
				ViewPropertyAnimator showAnim = animate();
				// A fade still running is cancelled before alpha is reset to 0, so it cannot
				// overwrite the new fade-in.
				showAnim.cancel();
				setAlpha(0.0f);
				setVisibility(View.VISIBLE);
				showAnim.setDuration(500).alpha(1.0f);
				return;
			}
			// The bar is only set to GONE at the end of the fade-out if the state still says
			// hidden, so a bar made visible again during the fade stays in place.
			animate().setDuration(500).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
				public void onAnimationEnd(Animator animation) {
					if (!ZensanexState.state.toolbarVisibility.isVisible())
						setVisibility(View.GONE);
				}
			});
		} else if (observable instanceof ZensanexState.Brightness) {
			setToolbarColour();
		}
	}

	/**
	 * Removes the brightness observer added in the constructor, after the base class has released
	 * its own observers.
	 */
	public void stopObserving() {
		super.stopObserving();
		ZensanexState.state.doubleEndedBrightness.deleteObserver(this);
	}

	/**
	 * Tells the visibility state that a toolbar popup menu has closed.
	 */
	public void onDismiss(PopupMenu popupMenu) {
		ZensanexState.state.toolbarVisibility.menuDisappeared();
	}
}
