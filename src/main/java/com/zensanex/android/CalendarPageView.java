/*
 * Shows one calendar year as a scrolling list of rows, each keyed by an integer date in YYYYMMDD
 * form: day rows, month rows with day 00, and link rows with month 00 that lead to the
 * neighbouring years. buildItemList fills the sorted itemList, CalendarAdapter serves it to the
 * ListView, and gotoDate rebuilds the list when the year changes, then scrolls to a date by binary
 * search. On every scroll the pinned header above the list takes the month of the top row and
 * blanks that month row underneath it. Clicks, the Today and Special buttons and the date picker
 * all go through selectDate or highlightDate and report to the DateClickObserver. Preference and
 * ZensanexState setting changes rebind every row; stopObserving must be called to detach the
 * ZensanexState observer.
 */
package com.zensanex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TabStopSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

//
//  CalendarPageView.java
//
//  Displays a continuously scrolling calendar for one year, optionally with a bar of buttons
//
@SuppressWarnings("serial")
public class CalendarPageView extends LinearLayout implements ZensanexState.StoppableObserver
{
	/**
	 * Receives dates in YYYYMMDD form together with the selected common id, where 0 means none;
	 * onDateClick is called for day clicks, the Today button and special-menu choices.
	 */
	public interface DateClickObserver
	{
		public void onDateClick ( int date, int common );
		public void onBackButton ();
	}
	
	/**
	 * May stay null; every call site in this class checks it before calling.
	 */
	public DateClickObserver observer;
	
	public CalendarToolbarView toolbarView;
	/**
	 * Besides adding a name row, this shifts the index at which performPickCommand inserts the
	 * date picker by one.
	 */
	boolean showCalendarName = false;
	
	final boolean showBottomDivider = false;

	private ListView listView;
	private CalendarMonthItemView topView;
	CalendarAdapter adapter = new CalendarAdapter ();
	int itemCount = 0;
	/**
	 * Holds ascending dates; only the first itemCount entries are valid, and the array is
	 * allocated once and reused for every year.
	 */
	int itemList [];
	/**
	 * Zero means none for each of these; a year of 0 makes the first setYear call always build a
	 * list. hiddenDate is the month row hidden behind the header.
	 */
	private int year = 0, hiddenDate = 0, highlightedDate = 0, selectedCommon = 0;
	DatePicker datePicker;
	
	/**
	 * These bound which link rows buildItemList adds and the range the date picker allows.
	 */
	public static final int MIN_YEAR = 1950;
	public static final int MAX_YEAR = 2199;
	
	//
	//  A CalendarItemView is a row in the list
	//
	static abstract class CalendarItemView extends TextView
	{
		/**
		 * These codes double as the adapter's view types, so NUMBER_OF_TYPES must stay equal to
		 * their count and their values must stay in 0..NUMBER_OF_TYPES-1.
		 */
		final static int DAY = 0, MONTH = 1, LINK = 2, NUMBER_OF_TYPES = 3;
		protected int date = 0;
		
		/**
		 * The month test must come first because link dates can also end in 00: 20200000 has month
		 * 00 and is a LINK, 20200300 is a MONTH, and 20200315 is a DAY.
		 */
		static final int typeOfDate ( int date )
		{
			if ( ( date / 100 ) % 100 == 0 ) return LINK ;
			else if ( date % 100 == 0 ) return MONTH ;
			else return DAY ;
		}
		
		/**
		 * Creates a row of the subclass that matches the date's type and fills in its text.
		 */
		static CalendarItemView viewForDate ( Context context, int date )
		{
			CalendarItemView view = null;
			switch ( typeOfDate ( date ) )
			{
			case DAY:
				view = new CalendarDayItemView ( context ); break;
			case MONTH:
				view = new CalendarMonthItemView ( context ); break;
			case LINK:
				view = new CalendarLinkItemView ( context ); break;
			}
			view.setDate ( date );
			return view;
		}
		
		/**
		 * setMetrics is overridable and runs here, before subclass field initializers, while date
		 * is still 0, so any buildText it triggers returns early.
		 */
		protected CalendarItemView ( Context context )
		{
			super ( context );
			setMetrics ();
		}
		
		/**
		 * Every date change rebuilds the text, so a recycled view shows the new date straight
		 * away.
		 */
		final void setDate ( int date )
		{
			this.date = date;
			buildText ();
		}
		
		/**
		 * Used when recycling, so a convertView is only retargeted when its type matches the new
		 * row.
		 */
		final boolean wouldAcceptDate ( int date )
		{
			return typeOfDate ( date ) == type ();
		}
		
		@SuppressWarnings("unused")
		final int getDate () { return date; }
		/**
		 * Subclasses clear per-row visual state here before the ListView reuses the view.
		 */
		void prepareToBeRecycled () { }
		@SuppressWarnings("unused")
		void setHidden ( boolean value ) { }
		@SuppressWarnings("unused")
		void setHighlighted ( boolean value ) { }

		protected void setMetrics ()
		{
			Utilities.setPaddingScaled ( this, 10, 6 );
		}
		protected abstract void buildText ();
		abstract int type ();
	}
	
	/**
	 * Serves itemList to the ListView; a row's id is its date, and any shared-preference change
	 * rebinds every row.
	 */
	private class CalendarAdapter implements ListAdapter, SharedPreferences.OnSharedPreferenceChangeListener
	{
		DataSetObservable observable = new DataSetObservable ();
		
		public CalendarAdapter ()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext ());
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
		
		public int getCount ()
		{
			return itemCount;
		}

		public Object getItem ( int position )
		{
			return null;
		}

		public long getItemId ( int position )
		{
			// Returning the date as the id is why hasStableIds can be true and why the click
			// listener can decode the row from id alone.
			return itemList [ position ];
		}

		public int getItemViewType ( int position )
		{
			return CalendarItemView.typeOfDate ( itemList [ position ] );
		}

		/**
		 * A reused view gets the new date and rebuilds its text, while a fresh view is made only
		 * when there is nothing to reuse.
		 */
		public View getView (int position, View convertView, ViewGroup parent)
		{
			int date = (int) getItemId ( position );
			CalendarItemView view = null;
			if ( convertView != null && convertView instanceof CalendarItemView )
			{
				view = (CalendarItemView) convertView;
				if ( view.wouldAcceptDate ( date ) ) view.setDate ( date );
			}
			if ( view == null )
				view = CalendarItemView.viewForDate ( getContext (), date );
			// Highlight and hidden state are applied on every bind because a reused view may still
			// carry the state of its previous row.
			view.setHighlighted ( date == highlightedDate );
			view.setHidden ( date == hiddenDate );
			return view;
		}

		public int getViewTypeCount ()
		{
			return CalendarItemView.NUMBER_OF_TYPES;
		}

		public boolean hasStableIds ()
		{
			return true;
		}

		public boolean isEmpty ()
		{
			return itemCount == 0;
		}

		public void registerDataSetObserver ( DataSetObserver observer )
		{
			observable.registerObserver ( observer );
		}

		public void unregisterDataSetObserver ( DataSetObserver observer )
		{
			observable.unregisterObserver ( observer );
		}

		public boolean areAllItemsEnabled ()
		{
			return false;
		}

		/**
		 * Month rows are disabled, so they neither take clicks nor show the single-choice
		 * selection; day and link rows do.
		 */
		public boolean isEnabled ( int position )
		{
			return ( getItemViewType ( position ) != CalendarItemView.MONTH );
		}
		
		/**
		 * Tells every registered observer, the ListView included, to rebind its visible rows.
		 */
		public void notifyChanged ()
		{
			observable.notifyChanged ();
		}

		@Override
		public void onSharedPreferenceChanged ( SharedPreferences prefs, String key )
		{
			// Any key triggers a rebind, because row text may depend on settings.
			notifyChanged ();
		}
	}
	
	class ClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick ( AdapterView<?> parent, View view, int position, long id )
		{
			// Decodes the row from its stable id, e.g. 20200315 gives year 2020, month 3 and day
			// 15.
			int date = (int) id, year = date / 10000, month = ( date / 100 ) % 100, day = date % 100;
			// Link rows jump to the neighbouring year: with year 2020, the link 20190000 (day 0)
			// selects 20191231 and the link 20210001 (day 1) selects 20210101.
			if ( month == 0 ) selectDate ( year * 10000 + ( day == 0 ? 1231 : 101 ) );
			else
			{
				highlightDate ( date );
				// A day click drops any special common, so the observer always receives 0 here.
				selectCommon ( 0 );
				if ( observer != null ) observer.onDateClick ( date, selectedCommon );
			}
		}
	}
	
	private class ScrollListener implements AbsListView.OnScrollListener
	{
		public void onScroll ( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
		{
			// Runs on every scroll callback, so the header and the hidden month row follow the top
			// row as it changes.
			updateListHeader ();
		}

		public void onScrollStateChanged ( AbsListView view, int scrollState )
		{
		}
	}
	
	private class RecycleListener implements AbsListView.RecyclerListener
	{
		@Override
		public void onMovedToScrapHeap(View view)
		{
			// Clears highlight or hidden state before the view goes to the scrap heap.
			if ( view instanceof CalendarItemView ) ((CalendarItemView) view).prepareToBeRecycled ();
		}
	}
	
	private class DateChangedListener implements DatePicker.OnDateChangedListener
	{
		@Override
		public void onDateChanged ( DatePicker view, int year, int monthOfYear, int dayOfMonth )
		{
			// monthOfYear is zero-based, so (2020, 2, 15) becomes 20200315.
			selectDate ( year * 10000 + (monthOfYear + 1) * 100 + dayOfMonth );
		}
	}
	
	private RecycleListener recycleListener = new RecycleListener ();

	/**
	 * withButtons is unboxed, so it must be non-null. Children are added in the order toolbar,
	 * optional name, header, list and button bar, and performPickCommand relies on that order.
	 */
	public CalendarPageView ( Context context, Boolean withButtons )
	{
		super ( context );
		logInfo ( "CalendarPageView()" );
		toolbarView = new CalendarToolbarView ( this );
		
		DisplayMetrics dm = new DisplayMetrics ();
		WindowManager wm = ( WindowManager ) context.getSystemService ( Context.WINDOW_SERVICE );
		wm.getDefaultDisplay ().getMetrics ( dm );

		setOrientation ( LinearLayout.VERTICAL );
		// Draws a divider between consecutive children of this vertical layout.
		setShowDividers ( LinearLayout.SHOW_DIVIDER_MIDDLE );
		setDividerDrawable ( new ColorDrawable ( 0xff0000ff ) );
		
		LinearLayout.LayoutParams layoutParams;
		setBackgroundColor ( 0xff000000 );
		addView ( toolbarView );
		
		// Create and set up the ListView
		listView = new ListView ( context, null, android.R.style.Theme_Holo );
		if ( showCalendarName )
		{
			TextView nameView = new TextView ( context, null, android.R.style.TextAppearance_Holo_Widget_TextView );
			nameView.setText ( Univ.getCalendarName () );
			nameView.setGravity ( Gravity.CENTER_HORIZONTAL );
			layoutParams = new LinearLayout.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0 );
			addView ( nameView, layoutParams );
		}
		// The header sits above the list, outside it, and updateListHeader sets its date.
		topView = new CalendarMonthItemView ( context );
		layoutParams = new LinearLayout.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0 );
		addView ( topView, layoutParams );
		listView.setAdapter ( adapter );
		listView.setChoiceMode ( AbsListView.CHOICE_MODE_SINGLE );
		listView.setOnItemClickListener ( itemClickListener );
		listView.setOnScrollListener ( scrollListener );
		listView.setRecyclerListener ( recycleListener );
		listView.setDivider ( new ColorDrawable ( 0xff3f3f3f ) );
		listView.setDividerHeight ( 1 );
		// Weight 1 lets the list take all height left over by the zero-weight rows.
		layoutParams = new LinearLayout.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1 );
		addView ( listView, layoutParams );

		if ( withButtons )
		{
			View innerView;
			LinearLayout buttonsBar = new LinearLayout ( context, null, android.R.style.Holo_ButtonBar_AlertDialog );
			buttonsBar.setOrientation ( LinearLayout.HORIZONTAL );
			buttonsBar.setBackgroundColor ( 0xff202020 );
			Button todayButton = new Button ( context, null, android.R.attr.buttonBarButtonStyle );
			todayButton.setText ( "Today" );
			todayButton.setOnClickListener ( new Button.OnClickListener ()
			{
				public void onClick ( View button )
				{
					performTodayCommand ();
				}
			} );
			todayButton.setGravity ( Gravity.CENTER_HORIZONTAL );
			Button specialButton = new Button ( context, null, android.R.attr.buttonBarButtonStyle );
			specialButton.setText ( "Special\u2026" );
			specialButton.setOnClickListener ( new Button.OnClickListener ()
			{
				public void onClick ( View button )
				{
					performSpecialCommand ( button );
				}
			} );
			specialButton.setGravity ( Gravity.CENTER_HORIZONTAL );
			Button datePickerButton = new Button ( context, null, android.R.attr.borderlessButtonStyle );
			datePickerButton.setText ( "Pick date \u25b2" );
			datePickerButton.setOnClickListener ( new OnClickListener ()
			{
				@Override
				public void onClick ( View v )
				{
					performPickCommand ( v );
				}
			} );
			datePickerButton.setGravity ( Gravity.CENTER );
			
			TextView title = new TextView ( context, null, android.R.style.TextAppearance_Holo_Widget_TextView );
			title.setText ( Univ.getCalendarName () );
			title.setGravity ( Gravity.CENTER_HORIZONTAL );
			// The three buttons share the bar's width at weight 0.5 each, with 1-device-pixel grey
			// separators between them.
			buttonsBar.addView ( todayButton, new LinearLayout.LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f ) );
			innerView = new View ( context );
			innerView.setBackgroundColor ( 0xff808080 );
			buttonsBar.addView ( innerView, new LinearLayout.LayoutParams ( Utilities.devicePixels ( context, 1.0f ), LayoutParams.MATCH_PARENT ) );
			buttonsBar.addView ( specialButton, new LinearLayout.LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f ) );
			innerView = new View ( context );
			innerView.setBackgroundColor ( 0xff808080 );
			buttonsBar.addView ( innerView, new LinearLayout.LayoutParams ( Utilities.devicePixels ( context, 1.0f ), LayoutParams.MATCH_PARENT ) );
			buttonsBar.addView ( datePickerButton, new LinearLayout.LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f ) );
			layoutParams = new LinearLayout.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0 );
			addView ( buttonsBar, layoutParams );
		}
		
		// Only settings changes matter here; the refresh re-runs getView for visible rows, which
		// rebuilds their text.
		zensanexStateObserver = new Observer ()
		{
			@Override
			public void update ( Observable observable, Object arg )
			{
				// Redraw the rows whenever a setting changes
				if ( ZensanexState.Setting.class.isAssignableFrom ( observable.getClass () ) )
				{
					// Only changes from ZensanexState.Setting objects trigger a refresh. Other
					// observables are ignored.
					adapter.notifyChanged ();
				}
			}
		};
		// Registration is undone only by stopObserving, which the owner must call.
		ZensanexState.state.addObserver ( zensanexStateObserver );
	}

	// Kept until the fragment's onDestroyView stops this view's observing
	private Observer zensanexStateObserver;

	@Override
	public void stopObserving ()
	{
		// Detaches the anonymous observer registered in the constructor.
		ZensanexState.state.deleteObserver ( zensanexStateObserver );
	}

	/**
	 * The view's own update does nothing; settings changes are handled by zensanexStateObserver.
	 */
	@Override
	public void update ( Observable observable, Object arg ) { }
	
	public void setDateClickObserver ( DateClickObserver observer )
	{
		this.observer = observer;
	}
	
	/**
	 * For 2020 this yields 20190000, then 20200100, 20200101 … 20200131, 20200200 … 20201231, then
	 * 20210001: 1+12+366+1 = 380 entries, kept in ascending order for binary search.
	 */
	private void buildItemList ( int year )
	{
		// At most one link row on each side, 12 month rows and 366 days: 1+12+366+1=380.
		if ( itemList == null ) itemList = new int [ 380 ];
		// Century years are leap only when divisible by 400: 1900 is not leap, 2000 is.
		boolean leapYear = ( year % 100 == 0 ? year % 400 == 0 : year % 4 == 0 );
		itemCount = 0;
		int monthLengths [] = new int [] { 31, 28 + ( leapYear ? 1 : 0 ), 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		// The year 1950 gets no previous-year link and 2199 gets no next-year link, which keeps
		// navigation inside the picker's range.
		if ( year-1 >= MIN_YEAR )
			itemList [ itemCount++ ] = (year-1) * 10000;
		for ( int index = 0; index < 12; ++index )
		{
			itemList [ itemCount++ ] = year * 10000 + (index+1) * 100;
			for ( int day = 0; day < monthLengths [ index ]; ++day )
				itemList [ itemCount++ ] = year * 10000 + (index+1) * 100 + (day+1);
		}
		if ( year+1 <= MAX_YEAR )
			itemList [ itemCount++ ] = (year+1) * 10000 + 1;
	}
	
	/**
	 * The selected date is the highlighted one, 0 until something is chosen.
	 */
	public int getSelectedDate ()
	{
		return highlightedDate;
	}
	
	public void showDate ( int date )
	{
		gotoDate ( date );
	}
	
	public void highlightDate ( int date )
	{
		// The old row is un-highlighted before the field changes, then the new one is highlighted;
		// only rows currently on screen are touched, and getView handles the others.
		if ( highlightedDate != date )
		{
			setDayItemHighlighted ( highlightedDate, false );
			highlightedDate = date;
			setDayItemHighlighted ( highlightedDate, true );
		}
	}
	
	/**
	 * Scrolls first so the list is rebuilt for the date's year, then moves the highlight.
	 */
	public void selectDate ( int date )
	{
		logDebug ( "selectDate(" + date + ")" );
		gotoDate ( date );
		highlightDate ( date );
	}
	
	public void scrollToCurrentDate ()
	{
		logDebug ( "scrollToCurrentDate(" + highlightedDate + ")" );
		gotoDate ( highlightedDate );
	}
	
	/**
	 * Changing year rebuilds the list and notifies the adapter before the search, so position
	 * refers to the new list.
	 */
	private void gotoDate ( int date )
	{
		setYear ( date / 10000 );
		final int position = positionInItemList ( date );
		logDebug ( "Position of " + date + " is " + position + "." );
		if ( position >= 0 )
		{
			// First go to the top of the list for consistent scrolling
			final ListView lv = listView;
			// Posted so the scroll happens on a later UI-thread turn, after the list has taken the
			// data change.
			listView.post ( new Runnable ()
			{
				@Override
				public void run ()
				{
					logVerbose ( "setSelectionFromTop(" + position + ", " + listView.getHeight()/2 + ")" );
					lv.setSelectionFromTop ( 0, listView.getHeight()/2 );
					// After 50 ms the target row is placed with its top at half the list height,
					// i.e. near the middle.
					setSelectionFromTopDelayed ( lv, position, listView.getHeight()/2, 50 );
				}
			} );
		}
	}
	
	// Sets the selection after a delay.
	private void setSelectionFromTopDelayed(final ListView lv, final int pos, final int pixels, final int delay)
	{
	    new Handler ();
	    // Uses this view's message queue, so the runnable runs on the UI thread after delay
	    // milliseconds.
	    postDelayed (
	        new Runnable() 
	        { 
	            public void run()
	            {
	    			logVerbose ( "delayed " + delay + " setSelectionFromTop(" + pos + ", " + pixels + ")" );
	                lv.setSelectionFromTop ( pos, pixels ); 
	            }
	        },
	        delay );
	    logVerbose ( "postDelayed was " + delay );
	}
	
	private int positionInItemList ( int date )
	{
		// Only the valid prefix is searched; a date that is not in the list, such as 20200230,
		// gives -1.
		int position = Arrays.binarySearch ( itemList, 0, itemCount, date );
		if ( position < 0 ) return -1;
		else return position;
	}
	
	/**
	 * Finds the row only among attached children; an off-screen date gives null.
	 */
	private CalendarItemView viewForDate ( int date )
	{
		int childCount = listView.getChildCount ();
		for ( int index = 0; index < childCount; ++index )
		{
			View child = listView.getChildAt ( index );
			if ( child instanceof CalendarItemView )
			{
				CalendarItemView item = (CalendarItemView) child;
				if ( item.getDate() == date )
					return item;
			}
		}
		return null;
	}
	
	private void setMonthItemHidden ( int date, boolean value )
	{
		// Zero means no month row is hidden, so there is nothing to change.
		if ( date == 0 ) return;
		CalendarItemView item = viewForDate ( hiddenDate );
		if ( item instanceof CalendarMonthItemView )
		{
			CalendarMonthItemView monthItem = (CalendarMonthItemView) item;
			monthItem.setHidden ( value );
		}
	}
	
	public void selectCommon ( int id )
	{
		// Only stores the id; nothing is redrawn or reported here.
		selectedCommon = id;
	}
	
	public int getSelectedCommon ()
	{
		return selectedCommon;
	}
	
	private void setDayItemHighlighted ( int date, boolean value )
	{
		// Zero means nothing is highlighted; a day that is not on screen is skipped and picks up
		// its state in getView.
		if ( date == 0 )
			return;
		CalendarItemView item = viewForDate ( highlightedDate );
		logDebug ( "viewForDate(" + highlightedDate + ")=" + item );
		if ( item instanceof CalendarDayItemView )
		{
			CalendarDayItemView dayItem = (CalendarDayItemView) item;
			dayItem.setHighlighted ( value );
		}
	}
	
	// The header shows the month at the top of the list; a month row under it is hidden
	private void updateListHeader ()
	{
		// The first attached child is the top visible row, which may be a link row or absent.
		View topItem = listView.getChildAt ( 0 );
		int monthDate = 0;
		int headerDate = 0;
		// A month row gives its own date, and a day row gives its month: 20200315 becomes
		// 20200300; anything else leaves 0, which shows an empty header.
		if ( topItem instanceof CalendarMonthItemView )
			monthDate = headerDate = ((CalendarMonthItemView) topItem).getDate ();
		else if ( topItem instanceof CalendarDayItemView )
			headerDate = ( ((CalendarDayItemView) topItem).getDate () / 100 ) * 100;
		// The old month row is restored before the new one is blanked, so at most one month row is
		// hidden.
		if ( monthDate != hiddenDate )
		{
			setMonthItemHidden ( hiddenDate, false );
			hiddenDate = monthDate;
			setMonthItemHidden ( hiddenDate, true );
		}
		topView.setDate ( headerDate );
	}

	private void setYear ( int year )
	{
		// Same year: the list stays as it is and no rebind is triggered.
		if ( year == this.year ) return;
		this.year = year;
		buildItemList ( year );
		adapter.notifyChanged ();
	}
	
	public void redraw ()
	{
		// Rebuilds the current year's rows and rebinds, e.g. after data the text depends on has
		// changed.
		buildItemList ( year );
		adapter.notifyChanged ();
	}
	
	public void performTodayCommand ()
	{
		// Reports the common as 0 but leaves selectedCommon unchanged.
		selectDate ( Utilities.today () );
		if ( observer != null ) observer.onDateClick ( Utilities.today (), 0 );
	}
	
	/**
	 * Builds the popup from parallel name and id arrays; the current common is checked after the
	 * menu is shown.
	 */
	private void performSpecialCommand ( final View controlView )
	{
		MenuItem checkedMenuItem = null;
		SpecialMenuItemClickListener itemClickListener = new SpecialMenuItemClickListener ();
		PopupMenu popupMenu = new PopupMenu ( getContext (), controlView );
		popupMenu.setOnMenuItemClickListener ( itemClickListener );
		Menu menu = popupMenu.getMenu ();
		String commonsNames [] = Univ.commonNames ();
		int commonsIDs [] = Univ.commonIDs ();
		for ( int i = 0; i < commonsNames.length; ++i )
		{
			String name = commonsNames [ i ];
			int id = commonsIDs [ i ];
			if ( id < 0 )
			{
				// Negative IDs are disabled section headings
				MenuItem menuItem = menu.add ( 0, 0, 0, name );
				SpannableString text = new SpannableString ( name );
				text.setSpan ( new StyleSpan ( Typeface.BOLD ), 0, text.length (), 0 );
				text.setSpan ( new ForegroundColorSpan ( Color.WHITE ), 0, text.length (), 0 );
				menuItem.setTitle ( text );
				menuItem.setEnabled ( false );
			}
			else
			{
				MenuItem menuItem = menu.add ( 0, id, 0, name );
				// "No special common" is stored as 0 and listed as id 1
				if ( selectedCommon == ( id == 1 ? 0 : id ) )
					checkedMenuItem = menuItem;
			}
		}
		popupMenu.show ();
		// The checkmark is set after show() on the item that matches selectedCommon.
		if ( checkedMenuItem != null ) checkedMenuItem.setCheckable ( true ).setChecked ( true );
	}
	
	public void performPickCommand ( View v )
	{
		// Toggles the picker: a second press removes it.
		if ( datePicker != null )
		{
			removeView ( datePicker );
			datePicker = null;
		}
		else
		{
			datePicker = new DatePicker ( getContext () );
			datePicker.setSpinnersShown ( true );
			datePicker.setCalendarViewShown ( false );
			datePicker.setBackgroundColor ( 0xff000000 );
			Calendar calendar = Calendar.getInstance();
			calendar.set ( MIN_YEAR, Calendar.JANUARY, 1 );
			datePicker.setMinDate ( calendar.getTimeInMillis () );
			calendar.set ( MAX_YEAR, Calendar.DECEMBER, 31 );
			datePicker.setMaxDate ( calendar.getTimeInMillis () );
			int date = highlightedDate;
			gotoDate ( date );
			// DatePicker months are zero-based: 20200315 becomes init(2020, 2, 15).
			datePicker.init ( date / 10000, ( date / 100 ) % 100 - 1, date % 100, dateChangedListener );
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0 );
			// Index 2, or 3 with the name row, puts the picker right after the header and before
			// the list.
			addView ( datePicker, showCalendarName ? 3 : 2, params );
		}
		// The button's label shows whether the picker is open.
		if ( v instanceof Button ) ((Button) v).setText ( datePicker == null ? "Pick date \u25b2" : "(Pick date)" );
	}
	
	/**
	 * Java runs field initializers before the constructor body, whatever their position in the
	 * class, so these listeners exist by the time the constructor installs them.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new ClickListener ();
	private AbsListView.OnScrollListener scrollListener = new ScrollListener ();
	private android.widget.DatePicker.OnDateChangedListener dateChangedListener = new DateChangedListener ();
	
	/**
	 * Maps menu id 1 back to 0 and reports to the observer only when the common actually changes.
	 */
	private class SpecialMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
	{
		@Override
		public boolean onMenuItemClick ( MenuItem item )
		{
			int id = item.getItemId ();
			// Id 0 belongs to the disabled headings.
			if ( id == 0 ) return false;
			if ( id == 1 ) id = 0;
			if ( id == selectedCommon ) return true;
			selectedCommon = id;
			if ( observer != null ) observer.onDateClick ( highlightedDate, selectedCommon );
			return true;
		}
	}
	
	private static void logDebug ( String message )
	{
		Log.d ( "CalendarPageView", message );
	}

	private static void logInfo ( String message )
	{
		Log.i ( "CalendarPageView", message );
	}

	@SuppressWarnings("unused")
	private static void logError ( String message )
	{
		Log.e ( "CalendarPageView", message );
	}

	@SuppressWarnings("unused")
	private static void logWarning ( String message )
	{
		Log.w ( "CalendarPageView", message );
	}

	private static void logVerbose ( String message )
	{
		Log.v ( "CalendarPageView", message );
	}
	
	/**
	 * Day rows, whose text can hold style toggles, bullets and continuation lines.
	 */
	static class CalendarDayItemView extends CalendarItemView
	{
		private boolean highlighted = false;
		
		CalendarDayItemView ( Context context )
		{
			super ( context );
			setTextColor ( 0xff000000 );
			setBackgroundColor ( 0xfff3f3f3 );
		}
		
		@Override
		public void prepareToBeRecycled ()
		{
			setHighlighted ( false );
			super.prepareToBeRecycled ();
		}
		
		@Override
		void setHighlighted ( boolean value )
		{
			// Skips repaints when the state is unchanged.
			if ( highlighted == value ) return;
			highlighted = value;
			setBackgroundColor ( highlighted ? 0xffbff3f3 : 0xfff3f3f3 );
		}
		
		@Override
		protected void buildText ()
		{
			int date = getDate ();
			if ( date == 0 ) return;
			String line = Univ.calendarLine ( date );
			// Control characters 0x03, 0x04 and 0x05 toggle italics, bold and underline;
			// private-use characters are turned into coloured bullets.
			SpannableStringBuilder text = new SpannableStringBuilder ();
			// A value of -1 means the style run is not open; otherwise it is the offset where the
			// run started.
			int runItalicsStarts = -1;
			int runBoldsStarts = -1;
			int runUnderlinesStarts = -1;
			boolean justEmitted = false;
            char [] charray = line.toCharArray ();
            for ( char achar : charray )
            {
            	// After a newline, indent the continuation line to the first tab stop
            	if ( justEmitted ) text.append ( '\t' );
            	// E.g. "A\n B": the space after the newline gets a tab in front of it and is
            	// itself turned into a tab, giving "A\n\t\tB".
            	if ( achar == 0x20 && justEmitted )
            	{
            		achar = 0x09;
            	}
            	if ( achar == '\n' )
            	{
            		justEmitted = true;
            	}
            	else
            	{
            		justEmitted = false;
            	}
            	// Control characters other than 0x03, 0x04 and 0x05 fall through the switch and
            	// are dropped.
            	if ( achar < ' ' && achar != '\n' && achar != '\t' )
            	{
                    switch ( achar )
                    {
	                    case 0x03:
	                    	if ( runItalicsStarts == -1 )
	                             runItalicsStarts = text.length ();
	                    	else
	                    	{
	                    		markItalics ( text, runItalicsStarts, text.length () );
	                            runItalicsStarts = -1;
	                    	}
	                    	break;
	                    case 0x04:
	                    	if ( runBoldsStarts == -1 )
	                             runBoldsStarts = text.length ();
	                    	else
	                    	{
	                    		markBold ( text, runBoldsStarts, text.length () );
	                            runBoldsStarts = -1;
	                    	}
	                    	break;
	                    case 0x05:
	                    	if ( runUnderlinesStarts == -1 )
	                             runUnderlinesStarts = text.length ();
	                    	else
	                    	{
	                    		markUnderline ( text, runUnderlinesStarts, text.length () );
	                            runUnderlinesStarts = -1;
	                    	}
	                    	break;
                    }
            	}
            	else
            	{
                	switch ( achar )
                	{
                	// Each bullet code is replaced by a circle glyph; all but the light one are
                	// coloured with a one-character span.
                	case BULLET_CODE:
    	            	text.append ( BULLET_SUBSTITUTE );
    	                makeLastCharacterColour ( text, 0xffff0000 );
                		break;
                	case LIGHT_BULLET_CODE:
    	            	text.append ( LIGHT_BULLET_SUBSTITUTE );
                		break;
                	case BLUE_BULLET_CODE:
	                	text.append ( BULLET_SUBSTITUTE );
	                    makeLastCharacterColour ( text, 0xff00cc00 );
                		break;
                	case ORANGE_BULLET_CODE:
    	            	text.append ( BULLET_SUBSTITUTE );
	                    makeLastCharacterColour ( text, 0xffcc00cc );
                		break;
	            	case PURPLE_BULLET_CODE:
    	            	text.append ( BULLET_SUBSTITUTE );
	                    makeLastCharacterColour ( text, 0xffffaacc );
                		break;
	            	case BLACK_BULLET_CODE:
    	            	text.append ( BULLET_SUBSTITUTE );
	                    makeLastCharacterColour ( text, 0xff000000 );
                		break;
                	default:
                		text.append ( achar );
                		break;
                	}
            	}
            }
            // Runs still open at the end of the line are closed at its end.
            int length = text.length ();
            if ( runItalicsStarts != -1 )
                markItalics ( text, runItalicsStarts, length );
            if ( runBoldsStarts != -1 )
                markBold ( text, runBoldsStarts, length );
            if ( runUnderlinesStarts != -1 )
                markUnderline ( text, runUnderlinesStarts, length );
	        TabStopSpan tabStopSpan;
	        LeadingMarginSpan leadingMarginSpan;
	        // Tab stops at 80 and 110 scaled pixels align columns, and continuation lines start at
	        // a 140-pixel margin.
	        tabStopSpan = new TabStopSpan.Standard ( Utilities.scaledPixels ( this, 80 ) );
            text.setSpan ( tabStopSpan, 0, length, Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
	        tabStopSpan = new TabStopSpan.Standard ( Utilities.scaledPixels ( this, 110 ) );
            text.setSpan ( tabStopSpan, 0, length, Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
	        leadingMarginSpan = new LeadingMarginSpan.Standard ( 0, Utilities.scaledPixels ( this, 140 ) );
            text.setSpan ( leadingMarginSpan, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
			setText ( text, BufferType.SPANNABLE );
		}
		
		/**
		 * The text is rebuilt after the size change; at construction date is 0, so buildText
		 * returns without setting text.
		 */
		@Override
		protected void setMetrics ()
		{
			super.setMetrics ();
			setTextSize ( TypedValue.COMPLEX_UNIT_SP, 18 );
			buildText ();
		}
		
		private void makeLastCharacterColour ( SpannableStringBuilder text, int value )
		{
			// Colours only the last character, which is the bullet that was just appended.
			int length = text.length ();
			if ( length < 1 ) return;
			ForegroundColorSpan spot = new ForegroundColorSpan ( value );
            text.setSpan ( spot, length-1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		}

        private void markItalics ( SpannableStringBuilder text, int start, int end )
        {
        	// An empty run, where a toggle is opened and closed with nothing between, adds no
        	// span.
        	if ( start == end ) return;
            text.setSpan ( new StyleSpan ( android.graphics.Typeface.ITALIC ), start, end,
                            Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        private void markBold ( SpannableStringBuilder text, int start, int end )
        {
        	if ( start == end ) return;
            text.setSpan ( new StyleSpan ( android.graphics.Typeface.BOLD ), start, end,
                    Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        private void markUnderline ( SpannableStringBuilder text, int start, int end )
        {
        	if ( start == end ) return;
            text.setSpan ( new UnderlineSpan (), start, end,
            		Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
		
		/**
		 * Private-use code points that buildText swaps for bullet glyphs.
		 */
		final static char BULLET_CODE = 0xe000;
		final static char LIGHT_BULLET_CODE = 0xe001;
		final static char BLUE_BULLET_CODE = 0xe002;
		final static char ORANGE_BULLET_CODE = 0xe003;
		final static char PURPLE_BULLET_CODE = 0xe004;
		final static char BLACK_BULLET_CODE = 0xe005;
		final static char BULLET_SUBSTITUTE = '\u25cf';
		final static char LIGHT_BULLET_SUBSTITUTE = '\u25cb';
		
		@Override
		int type () { return DAY; }
	}
	
	/**
	 * Month rows in bold; the same class serves as the pinned header above the list.
	 */
	static class CalendarMonthItemView extends CalendarItemView
	{
		private static final int backgroundColour = 0xFF6F6F6F;
		private static final int foregroundColour = 0xFFF3F3F3;
		
		CalendarMonthItemView ( Context context )
		{
			super ( context );
			setTextColor ( foregroundColour );
			setBackgroundColor ( backgroundColour );
		}
		
		@Override
		public void prepareToBeRecycled ()
		{
			setHidden ( false );
			super.prepareToBeRecycled ();
		}
		
		@Override
		void setHidden ( boolean value )
		{
			// Hiding makes the text transparent and leaves the background and row height as they
			// are, so list positions don't shift.
			setTextColor ( value ? 0x00000000 : foregroundColour );
		}
		
		@Override
		protected void buildText ()
		{
			int date = getDate ();
			// Date 0 clears the text, which is how the header goes blank when no month is known.
			if ( date == 0 )
			{
				setText ( "" );
				return;
			}
			String line = Univ.calendarLine ( date );
			SpannableString text = new SpannableString ( line );
			int count = text.length ();
            text.setSpan ( new StyleSpan ( android.graphics.Typeface.BOLD ), 0, count,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			setText ( text, BufferType.SPANNABLE );
		}
		
		@Override
		protected void setMetrics ()
		{
			super.setMetrics ();
			setTextSize ( TypedValue.COMPLEX_UNIT_SP, 20 );
		}
		
		@Override
		int type () { return MONTH; }
	}
	
	/**
	 * Italic rows that jump to the previous or next year when clicked.
	 */
	static class CalendarLinkItemView extends CalendarItemView
	{
		CalendarLinkItemView ( Context context )
		{
			super ( context );
			setTextColor ( 0xff000000 );
			setBackgroundColor ( 0xfff3f3f3 );
		}
		
		@Override
		protected void buildText ()
		{
			int date = getDate ();
			// Date 0 leaves the text unchanged.
			if ( date == 0 ) return;
			String line = Univ.calendarLine ( date );
			SpannableString text = new SpannableString ( line );
            text.setSpan ( new StyleSpan ( android.graphics.Typeface.ITALIC ), 0, text.length (),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			setText ( text, BufferType.SPANNABLE );
		}
		
		@Override
		protected void setMetrics ()
		{
			super.setMetrics ();
			setTextSize ( TypedValue.COMPLEX_UNIT_SP, 18 );
		}
		
		@Override
		int type () { return LINK; }
	}
}
