package com.zensanex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

final public class ZensanexState implements SharedPreferences.OnSharedPreferenceChangeListener{
	static private void logDebug(String string)
	{
		Log.d("U-State",string);
	}
	static private void logWarning(String string)
	{
		Log.w("U-State",string);
	}

	void nothing(){logDebug("");}
	
    static public ZensanexState state = new ZensanexState();
    
    // ----------
    
    public boolean shouldCheckTextSizeWithUser = false;

    public int lastDatabaseVersion = 0;

    public void connectToActivity(Activity activity)
    {
    	if (activity != null && accessibilityManager == null)
    	{
    		accessibilityManager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
    		registerForTouchExplorationChanges();
    	}
    }

    public void connectToContext(Context context)
    {
    	if (context != null)
    		setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private void setSharedPreferences(SharedPreferences preferences)
    {
    	final SharedPreferences previous = sharedPreferences;
    	if (previous != null)
    		return;
    	if (previous != null)
    		previous.unregisterOnSharedPreferenceChangeListener(this);
    	sharedPreferences = preferences;
    	if (preferences != null)
    		preferences.registerOnSharedPreferenceChangeListener(this);

    	lastDatabaseVersion = preferences.getInt(KEY_LAST_DATABASE_VERSION, 0);
    	final int version = Univ.version();
    	if (version != lastDatabaseVersion)
    	{
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		editor.putInt(KEY_LAST_DATABASE_VERSION, version);
    		editor.apply();
    		IllustrationDownloads.downloads.versionChanged();
    		MusicFiles.musicFiles.databaseVersionChanged(version);
    	}

    	Univ.setMassReadingsShouldPlayGospelOnly(massReadingsShouldPlayGospelOnly());
    	Univ.setSilentHymnsInHours(silentHymnsInHours());
    	Univ.setShouldOfferCreedInSlowMotion(shouldOfferCreedInSlowMotion());
    	Univ.setOfferPodcasts(offerPodcasts());

    	toolbarVisibility.disappearing = disappearingToolbar();
    	toolbarVisibility.dark = darkToolbar();
    	doubleEndedBrightness.brightness = ZensanexDisplaySettings.getPreferencesDoubleEndedBrightness(preferences);

    	hour.init(preferences.getInt("Hour", 0));

    	int date = preferences.getInt(KEY_DATE, 0);
    	if (date == preferences.getInt(KEY_DATELASTSAVED, 0))
    	{
    		if (date == Utilities.today())
    			lastAskedForUserConfirmation.dontAsk();
    		else
    			date = 0;
    	}
    	lastAskedForUserConfirmation.initFromPreferences();
    	if (date == 0)
    	{
    		date = Utilities.adjustedToday();
    		lastAskedForUserConfirmation.dontAsk();
    	}
    	final int common = preferences.getInt("Common", 0);
    	dateAndCommon.init(date, common);

    	for (Setting setting : settings)
    		setting.loadFromPreferences();
    }

    public SharedPreferences getSharedPreferences()
    {
    	return sharedPreferences;
    }

    public static void stopObservers(View view)
    {
    	if (view == null)
    		return;
    	if (view instanceof StoppableObserver)
    		((StoppableObserver) view).stopObserving();
    	if (view instanceof ViewGroup)
    	{
    		ViewGroup group = (ViewGroup) view;
    		for (int i = group.getChildCount() - 1; i >= 0; i--)
    			stopObservers(group.getChildAt(i));
    	}
    }

    public int whenDateLastSaved()
    {
    	return sharedPreferences.getInt(KEY_DATELASTSAVED, 0);
    }

    // ----------

    public int referenceDateForFreeDayWithoutAutomaticSetting()
    {
    	final int xDay = sharedPreferences.getInt(KEY_TRIAL_DAY,0);
    	if (xDay == 0)
    		return 0;
    	
    	// Undo the scrambler to get the bare date in YYYYMMDD form:

    	final int encrypted = xDay ^ 0x3A07E181;
    		// The bitwise 'exclusive or' flips all the bits set in the key.
    	
        final int dd = (int)((encrypted * 1021401441L) % 2147483647L);
            // We switch to 64-bit arithmetic to get an exact result just within range.
        
        return ((dd>=20220101 && dd<20990000) ? dd : 0);
            // Check it's within a plausible range.
    }

    private void setReferenceDateForFreeDay(int today)
    {
        final int encrypted = (int) (today * 777216L % 2147483647); // The 'L' means 'this multiplication is 64-bit'.
        	// 2147483647 is 2^31-1.
        
        final int xDay = encrypted ^ 0x3A07E181;
            // The bitwise 'exclusive or' flips all the bits set in the key.
        
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putInt(KEY_TRIAL_DAY, xDay);
    	editor.apply();
   }

    private int referenceDateForFreeDay()
    {
    	final int dd = referenceDateForFreeDayWithoutAutomaticSetting();
    	if (dd!=0)
    		return dd;

    	final int today = Utilities.today();
    	setReferenceDateForFreeDay(today);
    	
    	return today;
    }
    

    public int freeTrialDayInMonth()
    {
    	if ( ! UnivApplication.isZensanexOrUpgrade() )
    		return 0;
    	
    	final int rd = referenceDateForFreeDayWithoutAutomaticSetting();

    	final int today = Utilities.today(); 
    	
    	final int dd = ((today > rd) ? rd : 0);
    	
        final int day = dd % 100;
    	return day;
    }

    private static int LastDayInMonth(int month)
    // This does not account for February in leap years.
    {
        final int days[] = { 31, 28, 31, 30, 31, 30,
                             31, 31, 30, 31, 30, 31 };
        if (month>=1 && month<=12)
            return (days[month-1]);
        else return 30;
    }


    private boolean todayIsAFreeTrialDay()
    {
        if ( ! UnivApplication.isZensanexOrUpgrade() )
            return false;		// No trials for the basic app
        
        final int today = Utilities.today();
        final int dd = referenceDateForFreeDay();

        if (today <= dd)
            return false;
            // Not yet time for a free trial

        final int day = dd % 100;
        final int last = LastDayInMonth((today / 100) % 100);
        final int checkDay = (day > last) ? last : day;
            // A reference day beyond the end of this month falls on its last day.
        
        final boolean isaDay = ((today % 100) == checkDay);

        return ( isaDay );
    }

    public boolean canPlayTodayBecauseOfFreeTrial(int albumIdentifier)
    {
    	switch (albumIdentifier)
    	{
    	case 38: // Hours
    	case 51: // Mass
    	case 36:
    		return todayIsAFreeTrialDay();
    	default: {}
    	}
    	return false;
    }

    private boolean freeTrialAdvertisementsAreSuppressed()
    {
        final int today = Utilities.today();
    	return today <= sharedPreferences.getInt(
    		KEY_SUPPRESS_TRIAL_UNTIL,0);
    }

    public void suppressFreeTrialAdvertisement(boolean forever)
    {
        final int tomorrow = Utilities.today() + 1;
        
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putInt(
    		KEY_SUPPRESS_TRIAL_UNTIL,
    		forever ? 99991231 : tomorrow);
    	editor.apply();
    }
    
	private String FreeTrialPlugText(int albumcode)
    {
    	String s = "";
    	switch (albumcode)
    	{
    	case 38:
    	{
    		s += "You can hear all the Hours spoken in English ";
    		break;
    	}
    	case 51:
    	{
    		s += "You can hear the readings at Mass spoken ";
    		break;
    	}
    	default: return "";
    	}
    	s += "by a human voice (not a machine). Normally a subscription is needed, ";
    	final String price = Commerce.commerce.purchasePrice(albumcode);
    	if (price != null && ! price.equals(""))
    		s += "for " + price + " per month, ";
    	s += "but \u0004today you can listen without a subscription.\u0004\nTap here to listen, or to hide this box.";
    	return s;
    }
    
    private boolean addNewSubscriptionAdvertisement()
    {
        if (!todayIsAFreeTrialDay())
            return false;
        
        if ( ! UnivApplication.isZensanexOrUpgrade() )
            return false;
        
        if (freeTrialAdvertisementsAreSuppressed())
            return false;
        
        final int today = Utilities.today();
        
        if (Commerce.commerce.havePurchased(51,today) // Mass
        	|| Commerce.commerce.havePurchased(38,today)) // Hours
            return false;
        
    	int albumcode = 0;
        
        switch(hour.hour)
        {
        case 2:
        case 3:
        case 4:
        {
        	albumcode = 38; // Hours
	        break;
        }
        
        case 6:
        {
    		albumcode = 51; // Mass
            break;
        }
        
        default: return false;
        	// nothing offered at other times
        }
        
        if (Commerce.commerce.wasEverSubscribed(albumcode))
            return false;
           
        if ( ! Commerce.commerce.canPurchase(albumcode))
        	return false;
        	
        String msg = FreeTrialPlugText(albumcode);
        if (msg.equals(""))
        	return false;
        	

        // ---------------------------------------------------------------
        // by this point, we've decided to advertise:
        // ---------------------------------------------------------------
        
        Univ.addTip(
            24,
            "Would you like to listen?",
            msg);
        
        return true; // Something was added
    }
    
    public static void doAskForUserConfirmation(Context context)
    {
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(KEY_LASTASKEDFORUSERCONFIRMATION);
        editor.apply();
    }

    public Hour hour;
    public DateAndCommon dateAndCommon;
    public ToolbarVisibility toolbarVisibility;
    private boolean disappearingToolbar()
    {
    	if (sharedPreferences != null)
    		return sharedPreferences.getBoolean("Disappearing Toolbar",true);
    	else return false;
    }
    private boolean darkToolbar()
    {
    	if (sharedPreferences != null)
    		return sharedPreferences.getBoolean("Dark Toolbar",false);
    	else return false;
    }



    public static boolean useWebView()
    {
    	return state.viewMode()==VIEWMODE_WEB;
    }
    static public final int VIEWMODE_NONE = -999;
    	// Used just to indicate that a value has yet to be set
    static public final int VIEWMODE_WEB = -1;
    	// meaning that text is to be displayed using a WebView
    static public final int VIEWMODE_SCROLL = 0;
    	// meaning that text is to be displayed scrolling in a TextView
    static public final int VIEWMODE_PAGE = 1;
    	// meaning that text is to be displayed page by page
    
    static public int viewModeFromPreferences(SharedPreferences prefs)
    {
    	if (prefs==null)
    		return VIEWMODE_SCROLL;
    	if (prefs.getBoolean("Blind Mode", false))
    		return VIEWMODE_WEB;
        return (prefs.getBoolean("Page Mode", false)) ? VIEWMODE_PAGE : VIEWMODE_SCROLL;
    }

    public int viewMode()
    {
    	return viewModeFromPreferences(sharedPreferences);
    }

    public int extraMarginWidth()
    {
        return ((sharedPreferences!=null && sharedPreferences.getBoolean("Wide margins",false)) ?80:0);
    }
    
    
   
    private AccessibilityManager accessibilityManager;
    class ToolbarVisibilityTrampoline implements AccessibilityManager.TouchExplorationStateChangeListener
    {
        private final ToolbarVisibility toolbarVisibility;
        ToolbarVisibilityTrampoline(ToolbarVisibility _toolbarVisibility)
        {
            toolbarVisibility = _toolbarVisibility; 
        }
        public void onTouchExplorationStateChanged(boolean enabled)
        {
            toolbarVisibility.onTouchExplorationStateChanged(enabled);
        }
    }
    private void registerForTouchExplorationChanges()
    // The listener is registered by reflection, in case the method isn't available.
    {
        Method m;
        try {
            m = AccessibilityManager.class.getMethod(
                "addTouchExplorationStateChangeListener",
                AccessibilityManager.TouchExplorationStateChangeListener.class);
        } catch (NoSuchMethodException exception) {
            logDebug("registerForTouchExplorationChanges: NoSuchMethod");
            return;
        }
        try {
            m.invoke(accessibilityManager,
                new ToolbarVisibilityTrampoline(toolbarVisibility));
        } catch (Exception exception) {
        }
    }

    public boolean isTouchExplorationActive()
    {
        // If touch exploration is turned on, our appearing/disappearing toolbars
        // end up confusing the user, so they're disabled while it is on.

        return (accessibilityManager.isEnabled() &&
            accessibilityManager.isTouchExplorationEnabled());
    }
 
    public String touchExplorationState()
    {
    	String s = "Accessibility ";
    	s += (accessibilityManager.isEnabled()) ? "on" : "off";
    	s += ", touch exploration ";
        s += (accessibilityManager.isTouchExplorationEnabled()) ? "on" : "off";
    	return s;
    }

    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
    	if (key.equals("Disappearing Toolbar"))
    	{
    		toolbarVisibility.setDisappearing(disappearingToolbar());
    		return;
    	}
    	if (key.equals("Dark Toolbar"))
    		toolbarVisibility.setDark(darkToolbar());
    }
    
    
    class ToolbarVisibility extends Observable
    {
    
        static final float CLOSE_AFTER_SECONDS = 5f;
        private boolean disappearing;
        private boolean visible = false;
        private boolean lockedOn = false;
        public boolean isDisappearing()
        {
            return disappearing && ! isTouchExplorationActive();
        }
        public boolean isVisible()
        {
            return (! disappearing) || visible || lockedOn;
        }
        public boolean isBottomBarVisible()
        {
            return visible || lockedOn;
        }

        private boolean dark = false;
        
        private boolean closeWhenMenuDisappears = false;
        private int menuHasAppeared = 0;
        
        
        private void logDebug(String string)
    	{
    		Log.d("ToolbarVisibility",string);
    	}
    	
    	@SuppressWarnings("unused")
		private void logWarning(String string)
    	{
    		Log.w("ToolbarVisibility",string);
    	}

    	void menuAppeared() { ++menuHasAppeared; }
        
    	void menuDisappeared()
    	{
   			if (menuHasAppeared <= 0)
    			return;
    		--menuHasAppeared;
    		if (menuHasAppeared > 0)
    			return;
    		// otherwise:
    		
    		if ( ! visible || ! closeWhenMenuDisappears)
    			return;
        
            // close the menu (i.e. set toolbar invisible):
            set(false);        	
    	}
    	
    	long lastShowTime;
        void scheduleDelayedClose()
        {
            lastShowTime = System.currentTimeMillis();
            final long t = lastShowTime;
            logDebug("scheduleDelayedClose() with lastShowTime= " + lastShowTime);
            Runnable delayedClose = new Runnable()
            {
                @Override
                public void run()
                {
                	if (menuHasAppeared != 0)
                	{
                		closeWhenMenuDisappears = true;
                        logDebug("delayedClose: menu has appeared, so set closeWhenMenuDisappears.");
                        return;
                	}
                	
                    if (lastShowTime == t)
                    {
                        logDebug("delayedClose: calling set(false).");
                        set(false);
                    }
                    else
                        logDebug("delayedClose("+t+"): current lastShowTime="+lastShowTime+", so ignoring.");
                }
            };
            (new Handler()).postDelayed(delayedClose, (int)(CLOSE_AFTER_SECONDS*1000)); // milliseconds
        }

        void set(boolean enable)
        {
            if (visible == enable)
                return;
            logDebug("set(" + enable + ")");
            visible = enable;
            if (visible)
            // open the menu (i.e. set toolbar visible):
            {
                scheduleDelayedClose();
            }
            if (!enable)
            {
            	closeWhenMenuDisappears = false;
            }
            setChanged();
            notifyObservers(this);
        }

        void toggle()
        {
            set(!visible);
        }

        public void onRedisplay()
        {
            set(false); // close on set of text
        }

        public void setDisappearing(boolean disappear)
        {
            if (disappearing == disappear)
                return;
            disappearing = disappear;
            setChanged();
            notifyObservers(this);
        }

        public void setDark(boolean dark)
        {
            if (this.dark == dark)
                return;
            this.dark = dark;
            setChanged();
            notifyObservers(this);
        }

        public void onTouchExplorationStateChanged(boolean enabled)
        {
            if (disappearing)
            {
                setChanged();
                notifyObservers(this);
            }
        }

        public void lockOn(boolean lock)
        {
            logDebug("lockOn(" + lock + ")");
            if (lock == lockedOn)
                return;
            lockedOn = lock;
            set(true);
        }
        
        public boolean isDark()
        {
        	return dark;
        }
    }
    

    public Brightness doubleEndedBrightness;
    class Brightness extends Observable
    {
        public float brightness = 1;
        void set(float value)
        {
            if (brightness == value)
                return;
            brightness = value;
            setChanged();
            notifyObservers(this);
        }
    }

    public MusicContentUpdate musicContentUpdate;
    class MusicContentUpdate extends Observable
    {
        void set()
        {
            setChanged();
            notifyObservers(this);
        }
        void setPurchaseData()
        {
            set();
            rsvPurchaseState.set(Commerce.commerce.purchaseStateRSV());
        }
    }
    public BookContentUpdate bookContentUpdate;
    class BookContentUpdate extends Observable
    {
        void set()
        {
            setChanged();
            notifyObservers(this);
        }
        void setPurchaseData()
        {
            set();
        }
    }
    public PlayerState playerState;
    class PlayerState extends Observable
    {
    	public int trackNumber;
    	public int trackCount;
    	public int state = NIL;
    	public static final int STARTING = 0;
    	public static final int PAUSED = 1;
    	public static final int PLAYING = 2;
    	public static final int NIL = -1;
    	void setState(int s)
    	{
    		if (s==state)
    			return;
    		state = s;
    		setChanged();
    		notifyObservers(this);
    	}
    	void setTrackNumber(int number)
    	{
    		if (number==trackNumber)
    			return;
    		trackNumber = number;
    		setChanged();
    		notifyObservers(this);
    	}
    	public String nameForLogging()
    	{
    		switch (state)
    		{
    		case STARTING: return "STARTING";
    		case PAUSED: return "PAUSED";
    		case PLAYING: return "PLAYING";
    		case NIL: return "NIL";
        	default: return "STATE["+state+"]"; 
        }
    	}
    }
    
    public static final boolean DEFAULT_MOMENTS = false;

	public static boolean moments(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_MOMENTS, DEFAULT_MOMENTS);
	}
    
    public void setMoments(boolean on)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (on)
			editor.putBoolean(KEY_MOMENTS, true);
		else
			editor.remove(KEY_MOMENTS);
		editor.apply();
	}

    static private final String KEY_BOOKSTATUSES = "Book statuses";
    static public final String KEY_MOMENTS = "Moments";
    static private final String KEY_LASTASKEDFORUSERCONFIRMATION = "Last user-confirmed date";
    static private final String KEY_LAST_DATABASE_VERSION = "Last database version";
    static private final String KEY_DATE = "Date", KEY_DATELASTSAVED = "Last time the date was saved";
    static private final String KEY_TRIAL_DAY = "xDay", KEY_SUPPRESS_TRIAL_UNTIL = "Suppress free trial";
    static private final String KEY_MASS_READINGS_SHOULD_PLAY_GOSPEL_ONLY = "Mass plays Gospel only";
    static private final String KEY_SILENT_HYMNS_IN_HOURS = "Silent hymns in Hours";
    static private final String KEY_SHOULD_OFFER_CREED_IN_SLOW_MOTION = "Creed in Slow Motion";
    static private final String KEY_SHOW_ALLELUIAS = "Show Alleluias";
    static private final String KEY_OFFERED_DANISH = "Offered Danish";
    private static final String PREF_UNIQUE_ID = "UniqueID";

    public LastAskedForUserConfirmation lastAskedForUserConfirmation = new LastAskedForUserConfirmation();
    class LastAskedForUserConfirmation
    {
        int yyyymmdd;
        public void dontAsk()
        {
            if (yyyymmdd == Utilities.today())
                return;
            yyyymmdd = Utilities.today();
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(KEY_LASTASKEDFORUSERCONFIRMATION, yyyymmdd);
                editor.apply();
            }
        }
        public void dontAsk(SharedPreferences.Editor editor, int adjustedToday)
        {
        	editor.putInt(KEY_LASTASKEDFORUSERCONFIRMATION, adjustedToday);
        }
        public boolean shouldAsk()
        {
            return yyyymmdd != Utilities.today();
        }
        public void initFromPreferences()
	    {
	        yyyymmdd = sharedPreferences.getInt(KEY_LASTASKEDFORUSERCONFIRMATION, 
	            Utilities.today());
	    }
    }

    abstract class Setting extends Observable
    {
    	public abstract DisplayEffect displayEffect();
    	
    	Setting(String prefsKey){preferencesKey=prefsKey;}
    	
    	abstract void loadFromPreferences();
    	abstract void saveToPreferences(SharedPreferences.Editor editor);
    	
    	protected final String preferencesKey;
    }
    
    
    abstract class BooleanSetting extends Setting
    {
        final private boolean preferencesDefaultValue;
        public boolean value;
        
        BooleanSetting(String prefsKey, boolean defaultValue) {
        	super(prefsKey);
        	preferencesDefaultValue = defaultValue;
        	value = defaultValue;
    	}
    	void loadFromPreferences()
    	{
    		try {
    			value = sharedPreferences.getBoolean(preferencesKey,preferencesDefaultValue);
    	    }
    		catch(ClassCastException e)
    		{
    			try {
    				// just in case the setting was saved as a string:
    				final String s = sharedPreferences.getString(preferencesKey,"");
    				if (s.equals(""))	
    					value = preferencesDefaultValue;
    				else
    					value = s.equals("1");
    			}
    			catch(ClassCastException f) {
    				value = preferencesDefaultValue;
    			}
    		}
    	}
    	void saveToPreferences(SharedPreferences.Editor editor)
    	{
    		editor.putBoolean(preferencesKey,value);
    	}
    	void set(boolean newValue)
        {
			if (newValue == value)
				return;
			value = newValue;
			setChanged();
			notifyObservers(this);
        }
    }

    
    public interface IntegerSettingInterface
    {
    	int get();
    	void set(int value);
    }
    abstract class IntegerSetting extends Setting implements IntegerSettingInterface
    {
        public int get() { return value; }
        
    	final private int preferencesDefaultValue;
        public int value;
    
    	IntegerSetting(String prefsKey, int defaultValue) {
        	super(prefsKey);
        	preferencesDefaultValue = defaultValue;
        	value = defaultValue;
    	}
    	void loadFromPreferences()
    	{
    		try {
    			value = sharedPreferences.getInt(preferencesKey,preferencesDefaultValue);
    	    }
    		catch(ClassCastException e)
    		{
    			// just in case the setting was saved as a string:
    			try {
    				final String s = sharedPreferences.getString(preferencesKey,"");
    				if (s.equals(""))	
    					value = preferencesDefaultValue;
    				else
    					value = Integer.parseInt(s);
    			}
    			catch(ClassCastException f) {
    				value = preferencesDefaultValue;
    			}
    		}
    	}
    	void saveToPreferences(SharedPreferences.Editor editor)
    	{
    		editor.putInt(preferencesKey,value);
    	}
    	
        public void set(int newValue)
        {
            if (newValue == value)
                return;
				value = newValue;
				setChanged();
				notifyObservers(this);
        }
    }
    
    abstract class StringSetting extends Setting
    {
        final private String preferencesDefaultValue;
        public String value;
        
        StringSetting(String preferenceKey, String defaultValue) {
        	super(preferenceKey);
        	preferencesDefaultValue = defaultValue;
        	value = defaultValue;
    	}

        void loadFromPreferences()
    	{
    		try {
    			value = sharedPreferences.getString(preferencesKey,preferencesDefaultValue);
    	    }
    		catch(ClassCastException e) {
    			value = preferencesDefaultValue;
    		}
    	}
    	void saveToPreferences(SharedPreferences.Editor editor)
    	{
    		editor.putString(preferencesKey,value);
    	}

        void set(String newValue)
        {
            if (newValue.equals(value))
                return;
				value = newValue;
				setChanged();
				notifyObservers(this);
        }
    }
    
	class BooleanSettingCausingRedisplayInPlace extends BooleanSetting
	{
		public final DisplayEffect displayEffect()
		{
			return DisplayEffect.REDISPLAY_IN_PLACE;
		}
		BooleanSettingCausingRedisplayInPlace(String prefsKey, boolean defaultValue)
		{
			super(prefsKey, defaultValue);
		}
	}
	
	class StringSettingCausingRedisplayInPlace extends StringSetting
	{
	    public final DisplayEffect displayEffect()
	    {
	        return DisplayEffect.REDISPLAY_IN_PLACE;
	    }
	    StringSettingCausingRedisplayInPlace(String prefsKey, String defaultValue)
	    {
	        super(prefsKey, defaultValue);
	    }
	}
	
	class StringSettingCausingRedisplayInPlace_CalendarCode extends StringSettingCausingRedisplayInPlace
	{
	    StringSettingCausingRedisplayInPlace_CalendarCode()
	    {
	        super("Local Calendar","");
	    }
	    void loadFromPreferences()
	    {
	        super.loadFromPreferences();
	        if (value.equals(""))
	        {
	            value = Univ.defaultCalendarCodeForCountry(Locale.getDefault().getCountry());
	        }
	        
	        value = Univ.ModernCC(value);
	    }
	}

	class IntegerSettingCausingRedisplayInPlace extends IntegerSetting
	{
		public final DisplayEffect displayEffect()
		{
			return DisplayEffect.REDISPLAY_IN_PLACE;
		}
		IntegerSettingCausingRedisplayInPlace(String prefsKey, int defaultValue)
		{
			super(prefsKey, defaultValue);
		}
	}
	
	class IntegerCalendarSetting extends Setting implements IntegerSettingInterface
	{
		public DisplayEffect displayEffect() { return effect; }
		private DisplayEffect effect;
		
		private int which;
		
		IntegerCalendarSetting(int which, DisplayEffect effect) {
        	super(null);
        	this.which = which;
        	this.effect = effect;
		}
    	void loadFromPreferences(){}
		void saveToPreferences(SharedPreferences.Editor editor){}
		
		public int get()
		{
			return Univ.get(which);
		}
		public void set(int value)
		{
			if (Univ.set(which,value))
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(
						"Calendar Settings",
						Univ.getCalendarSettings());
				editor.commit();
				setChanged();
				notifyObservers(this);
			}
		}
	}
	
	public BooleanSettingCausingRedisplayInPlace showAlleluias,
	massNAB, massPrayersAndAntiphons, massLongerPassages, massCommentaries, orderOfMassPrivatePrayers,
	hoursPsalmPrayers, hoursChantMarks;
	public BooleanSettingCausingRedisplayInPlace americanCanticles;
	
	public StringSettingCausingRedisplayInPlace calendarCode;
	public StringSettingCausingRedisplayInPlace calendarOrderCode;
	
	public StringSettingCausingRedisplayInPlace bookStatuses;
	public IntegerSettingCausingRedisplayInPlace hoursRSV;

	public IntegerSettingCausingRedisplayInPlace hoursLatinOrOtherLanguage;	
	public IntegerSettingCausingRedisplayInPlace orderOfMassSecondLanguage;
	public IntegerCalendarSetting massReadingsExtraLanguage;
	public IntegerCalendarSetting esvFormat;
	
	private final Setting[] settings;
	
	public interface StoppableObserver extends Observer
	{
		public void stopObserving();
	}
	
	class MonthlyTextSubscriptionPrice extends Observable
	{
		public String price = "";
		
		void set(String v)
		{
			if (v.equals(price))
				return;
			price = v;
			setChanged();
            notifyObservers(this);
		}
	}
	public MonthlyTextSubscriptionPrice monthlyTextSubscriptionPrice = new MonthlyTextSubscriptionPrice();

	class MonthlyTextSubscriptionExpiryDate extends Observable
	{
		public int yyyymmdd = -1;
		
		void set(int yyyymmdd)
		{
			if (yyyymmdd == this.yyyymmdd)
				return;
			this.yyyymmdd = yyyymmdd;
			setChanged();
            notifyObservers(this);
		}
	}
	public MonthlyTextSubscriptionExpiryDate monthlyTextSubscriptionExpiryDate
		= new MonthlyTextSubscriptionExpiryDate();
	
	class RSVPurchaseState extends Observable
	{
		public int state = 0;
		
		void set(int v)
		{
			if (state == v)
				return;
			
			if (state == 1 && v == 2
				&& Commerce.commerce.purchaseInProgress == 49)
			{
				hoursRSV.set(1);
			}
			
			state = v;
			setChanged();
            notifyObservers(this);
		}
	}
	public RSVPurchaseState rsvPurchaseState = new RSVPurchaseState();
	
	class SelectedRange extends Observable
    // Keeps track of what set of texts are currently selected.
	{
		private Text8.Range range = new Text8.Range();
		public Text8.Range get()
		{
			return range;
		}
		public void set(Text8.Range newValue)
		{
			if (range != null && range.equals(newValue))
				return;
			range = (newValue==null) ? new Text8.Range() : newValue;
			setChanged();
			notifyObservers(null);
		}
		public void clear()
		{
			Text8.Range r = new Text8.Range();
			set(r);
		}
	}
	public SelectedRange selectedRange = new SelectedRange();
	
	enum DisplayEffect { NO_REDISPLAY, REDISPLAY_IN_PLACE };
	
	public StringBuffer logString = new StringBuffer();
	private DateFormat timestampFormat;
	private String timestamp() // both logs share the formatter, so it has a lock of its own
	{
		synchronized(timestampFormat) { return timestampFormat.format(new Date()); }
	}
	public final boolean isLoggingToString()
	{
		return sharedPreferences.getBoolean("Log to string", false)
			|| UnivApplication.application.extraSubscriptionLoggingRequested();
	}
	
	public final boolean isLoggingToStringByRequest()
	{
		return sharedPreferences.getBoolean("Log to string", false);
	}
	
	public final void logToString(String string)
	{
		if (!isLoggingToString())
		{
			return;
		}
		synchronized(logString)
		{
			logString.append(timestamp());
			logString.append(' ');
			logString.append(string);
			logString.append('\n');
            Log.i("Logged",string);
		}
	}
	
	public StringBuffer audioVisibilityString = new StringBuffer();
	final public void logAudioVisibility(String s)
	{
		if ( ! UnivApplication.shouldLogAudioVisibility())
		{
			return;
		}
		synchronized(audioVisibilityString)
		{
			audioVisibilityString
				.append(timestamp()).append(' ')
				.append(s)
				.append('\n')
				;
			Log.e("AudioVisibility",s);
		}
	}
	
	final public String getAudioVisibilityLog()
	{
		String s = "";
		if ( UnivApplication.shouldLogAudioVisibility() )
		{
			synchronized(audioVisibilityString) { s = audioVisibilityString.toString(); }
		}
		return s;
	}

	public void updateLogStringFromC()
	// C has a log too: add anything from there:
	{
	    if ((Univ.getLogToString() & 2) != 0)
	    {
	        final String c = Univ.logString();
	        if (c != null)
	        {
	            if (c.length()>0)
	            {
	                logToString("\n"+Univ.logString());
	            }
	        }
	    }
	}

	public String getLogAndReset(boolean reset)
	{
	    updateLogStringFromC();
		
		final String s;
		synchronized(logString)
		{
			s = logString.toString();
			if (reset)
				logString.setLength(0); // the same buffer, so the lock stays the same
		}
		return s;
	}

	public void addObserver(Observer observer)
	{
		for (Setting setting : settings)
			setting.addObserver(observer);
	}

	public void deleteObserver(Observer observer)
	{
		for (Setting setting : settings)
			setting.deleteObserver(observer);
	}

	ZensanexState()
	{
		timestampFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		dateAndCommon = new DateAndCommon();
		toolbarVisibility = new ToolbarVisibility();
        hour = new Hour();
        localCalendar = new LocalCalendar();
        doubleEndedBrightness = new Brightness();
        musicContentUpdate = new MusicContentUpdate();
        bookContentUpdate = new BookContentUpdate();
        playerState = new PlayerState();
        
        showAlleluias = new BooleanSettingCausingRedisplayInPlace(KEY_SHOW_ALLELUIAS,true);
    	massNAB = new BooleanSettingCausingRedisplayInPlace("NAB",false);
    	massPrayersAndAntiphons = new BooleanSettingCausingRedisplayInPlace("Mass Prayers",true);
    	massCommentaries = new BooleanSettingCausingRedisplayInPlace("Mass Commentary",false);
    	massLongerPassages = new BooleanSettingCausingRedisplayInPlace("Longer passages",false);
    	orderOfMassPrivatePrayers = new BooleanSettingCausingRedisplayInPlace("Private Prayers",false);
    	hoursPsalmPrayers = new BooleanSettingCausingRedisplayInPlace("Psalm-prayers",true);
    	hoursChantMarks = new BooleanSettingCausingRedisplayInPlace("Chant marks",false);
    	americanCanticles = new BooleanSettingCausingRedisplayInPlace("American Canticles",false);
    	
        calendarCode = new StringSettingCausingRedisplayInPlace_CalendarCode();
        calendarOrderCode = new StringSettingCausingRedisplayInPlace("Local Calendar Order","");
        
        bookStatuses = new StringSettingCausingRedisplayInPlace(KEY_BOOKSTATUSES,"*");
        hoursRSV = new IntegerSettingCausingRedisplayInPlace("Use RSV",0);
        hoursLatinOrOtherLanguage = new IntegerSettingCausingRedisplayInPlace("Latin",0);
        orderOfMassSecondLanguage = new IntegerSettingCausingRedisplayInPlace("Languages",0);
        massReadingsExtraLanguage = new IntegerCalendarSetting(5,DisplayEffect.REDISPLAY_IN_PLACE);
        esvFormat = new IntegerCalendarSetting(35,DisplayEffect.REDISPLAY_IN_PLACE);

        // Collect every Setting field so they can be loaded, saved and observed together:
        java.lang.reflect.Field[] fields = ZensanexState.class.getDeclaredFields();
        ArrayList<Setting> list = new ArrayList<>();
        
        for (java.lang.reflect.Field field : fields)
		{
        	if (Setting.class.isAssignableFrom(field.getType()))
    		{
        		logDebug(field.getName());
        		try {
        			Setting setting = (Setting) field.get(this);
        			if (setting != null)
        				list.add(setting);
        		}
    			catch (Exception e) {}
    		}
		}

        settings = list.toArray(new Setting[0]);
        
    	onCreation();
	}
	private native void onCreation();
	
	private long timeStarted = System.currentTimeMillis();
	
	public void bookStatusesChanged()
	{
		Univ.setNeedsRebuilding();
		bookStatuses.set(Books.getBookStatusesAsString());
	}

	public void save()
	{
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putString(KEY_BOOKSTATUSES,Books.getBookStatusesAsString());

		final int adjustedToday = Utilities.adjustedToday();
		final int d = dateAndCommon.yyyymmdd;
		final int h = hour.hour;
		
		if (d==adjustedToday || (h==5 && d==Utilities.yesterday()))
			editor.remove(KEY_DATE);
		else
			editor.putInt(KEY_DATE,d);
		
		editor.putInt(KEY_DATELASTSAVED, Utilities.today());
		
        int c = dateAndCommon.common;
        if (c==0)
        	editor.remove("Common");
        else
        	editor.putInt("Common", c);
		
		lastAskedForUserConfirmation.dontAsk(editor,adjustedToday);

        for (Setting setting : settings)
            setting.saveToPreferences(editor);

		editor.apply();
	}
	

	public void adjustOnResumption()
	{
		if (dateAndCommon.isViewingToday)
        {
            final int adjusted = Utilities.adjustedToday();
            if (adjusted != dateAndCommon.yyyymmdd)
            {
                logWarning("Was viewing the current day, so move the date on to today.");
                lastAskedForUserConfirmation.dontAsk();
                dateAndCommon.set(adjusted,0);
            }
        }
	}
	
    //------------------------------------------------------------------------------------------
    private SharedPreferences sharedPreferences;

	public void loadPreferences() 
	{	
		final SharedPreferences p = sharedPreferences;
		
		Books.setBookStatusesFromString(getBookStatusString());

		String cc = calendarCode.value;
		String oc = calendarOrderCode.value;
		Univ.setCalendar(cc,oc);

		localCalendar.set(cc,oc);
		
		Univ.set(1,1);
		
		Univ.set(2, massNAB.value ? 1 : 0);
		Univ.set(3, massPrayersAndAntiphons.value ? 1 : 0);
		Univ.set(20, massLongerPassages.value ? 1 : 0);
		Univ.set(22, massCommentaries.value ? 1 : 0);
		
		Univ.set(4, orderOfMassPrivatePrayers.value ? 1 : 0);
		Univ.set(17, hoursPsalmPrayers.value ? 1 : 0);
		Univ.set(18, hoursChantMarks.value ? 1 : 0);
		
		Univ.set(24, hoursRSV.value);
		Univ.set(27, americanCanticles.value ? 1 : 0);
		Univ.set(11, hoursLatinOrOtherLanguage.value);
		
		SoupManager.manager().setHoursMainLanguage(Univ.get(31));
		SoupManager.manager().setUseRSV(hoursRSV.value!=0);
		SoupManager.manager().setUseESV(Univ.isUsingESV());

		Univ.set(13,p.getInt("Dialect",0));
		Univ.set(14,p.getInt("Culture",0));

		Univ.set(6, orderOfMassSecondLanguage.value);
		
		Univ.setIllustrations(true);

        Univ.set(23,Commerce.commerce.purchaseStateRSV());
        Univ.set(33,Commerce.commerce.purchaseStateDANM());

		Univ.set(29,showAlleluias.value && ! useWebView() ? 1 : 0);
		
		if ( ! UnivApplication.isZensanexOrUpgrade() )
		{
		boolean weHaveTheSubscription = false;
		final int date = dateAndCommon.yyyymmdd;
		switch (hour.hour)
        {
        case 11:
        case 15:
        {
			weHaveTheSubscription
    			= Commerce.commerce.havePurchased(51,date);
			break;
        }

        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        {
			weHaveTheSubscription
    			= Commerce.commerce.havePurchased(38,date);
			break;
        }

        case 6:
        {
			weHaveTheSubscription
    			= Commerce.commerce.havePurchased(51,date);
			break;
        }
        
        case 17:
        {
			weHaveTheSubscription
    			= Commerce.commerce.havePurchased(38,date);
			break;
        }
        }
        
        if ( ! weHaveTheSubscription )
        {
        	switch (hour.hour)
            {
            case 5:
            {
    			weHaveTheSubscription
        			= Commerce.commerce.havePurchased(17,date);
            	break;
            }
            case 7:
            case 8:
            case 9:
            {
    			weHaveTheSubscription
        			= Commerce.commerce.havePurchased(34,date);
            	break;
            }
            }
        }
        
        Univ.set(26,weHaveTheSubscription ? 1 : 0);
		}
		
		UnivApplication.application.load();
	}
	
    public String getBookStatusString()
    {
    	return sharedPreferences.getString(KEY_BOOKSTATUSES, "*");
    }
    
    public static boolean ownsPreferencesKey(String key)
    {
    	if (key == null)
    		return false;
    	return key.equals(KEY_LASTASKEDFORUSERCONFIRMATION)
    		|| key.equals("Log to string")
    		|| key.equals(KEY_MOMENTS)
    		|| key.equals(KEY_LAST_DATABASE_VERSION)
    		|| key.equals(KEY_DATELASTSAVED)
    		|| key.equals(KEY_MASS_READINGS_SHOULD_PLAY_GOSPEL_ONLY)
    		|| key.equals(KEY_SILENT_HYMNS_IN_HOURS)
    		|| key.equals(KEY_OFFERED_DANISH)
    		|| key.equals(PREF_UNIQUE_ID)
    		|| key.equals(KEY_BOOKSTATUSES)
    		|| key.equals(KEY_TRIAL_DAY)
    		|| key.equals(KEY_SUPPRESS_TRIAL_UNTIL);
    }
    
    public static boolean AmazonShuttingDownAndroid()
    {
    	return false;
    }
    
    
    private void addAndroidShutdownTip_OBSOLETE()
    {
		Univ.addTip(29,
			"Amazon are shutting down this app",
			"Amazon have announced that on 20 August 2025 they will be shutting down all Android apps bought from the Amazon Appstore. This app will stop working then. Tap here to find out how to get a replacement.");
	}
    
    public void afterConstruction()
    {
    	if (addNewSubscriptionAdvertisement())
    		return;
    	
    	if (hour.hour == 5)
    		return;
    	
        if (System.currentTimeMillis() - timeStarted < 60000L) // one minute
            return;
        if (sharedPreferences.getBoolean("Advertised audio",false) == true)
            return;

        for (int id : UnivAudio.availableAlbumIdentifiers())
        {
        	if (Commerce.commerce.havePurchased(id,dateAndCommon.yyyymmdd))
        		continue;
        	
        	if (UnivAudio.albumIsFree(id))
        		continue;
        	
        	// Only M0004 is advertised in this manner:
        	
        	final String code = UnivAudio.getAlbumProductCode(id);
        	
        	if (code.equalsIgnoreCase("M0004")
        		|| code.equalsIgnoreCase("M0004C"))
        	{
                Univ.addTip(
                	5,
                	UnivAudio.getAlbumOfferTitle(id),
                	UnivAudio.getAlbumOfferBody(id)+
                    "\nTo find out more, or hear a free sample, tap this box.\n\u0003(Once you tap the box, this message will not appear again in the future).\u0003");
                break;
        	}
        }
    }
	
    class CalendarSettingsCoordinator extends Setting
    {
        public DisplayEffect displayEffect() { return DisplayEffect.NO_REDISPLAY; }
        
        // We're observable to say the calendar settings have changed,
        // that's all.
        CalendarSettingsCoordinator() { super("Calendar Settings"); }
    	
		void loadFromPreferences(){}
		void saveToPreferences(SharedPreferences.Editor editor){}
		
		public void notifyChange()
		{
            setChanged();
            notifyObservers(this);
		}
    }
    public CalendarSettingsCoordinator calendarSettingsCoordinator = new CalendarSettingsCoordinator();
    
    class LocalCalendar extends Observable
    // The calendar code is kept separate from the order.
	{
		public String code = "";
		public String order = "";
		
		void set(String code, String order)
		{
			if (this.code.equalsIgnoreCase(code)
                && this.order.equalsIgnoreCase(order))
				return;
			this.code = code;
			this.order = order;
			setChanged();
            notifyObservers(this);
		}
		void setCode(String code)
		{
			if (this.code.equalsIgnoreCase(code))
				return;
			this.code = code;
			setChanged();
            notifyObservers(this);
		}
        void setOrder(String order)
        {
            if (this.order.equalsIgnoreCase(order))
                return;
            this.order = order;
            setChanged();
            notifyObservers(this);
        }
		String name()
		{
			return Univ.calendarName(code+order,1);
		}
	}
    public LocalCalendar localCalendar;
    
    public boolean shouldOfferCreedInSlowMotion()
    {
    	return sharedPreferences.getBoolean(KEY_SHOULD_OFFER_CREED_IN_SLOW_MOTION,false);
    }
    public void setShouldOfferCreedInSlowMotion(boolean enable)
    {
        if (enable == shouldOfferCreedInSlowMotion())
            return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_SHOULD_OFFER_CREED_IN_SLOW_MOTION,enable);
        editor.apply();
        
        Univ.setShouldOfferCreedInSlowMotion(enable);
    }
    
	public boolean massReadingsShouldPlayGospelOnly()
	{
		return sharedPreferences.getBoolean(KEY_MASS_READINGS_SHOULD_PLAY_GOSPEL_ONLY,false);
	}
	public void setMassReadingsShouldPlayGospelOnly(boolean enable)
	{
		if (enable == massReadingsShouldPlayGospelOnly())
			return;
		
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_MASS_READINGS_SHOULD_PLAY_GOSPEL_ONLY, enable);
		editor.apply();
		Univ.setMassReadingsShouldPlayGospelOnly(enable);
	}

    public boolean suppressingPinchZoom()
    {
        return sharedPreferences.getBoolean("Suppress pinch zoom",false);
    }
    public void setSuppressingPinchZoom(boolean enable)
    {
        if (enable == suppressingPinchZoom())
            return;
        
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("Suppress pinch zoom", enable);
        editor.apply();
    }
	
	public boolean offerPodcasts()
	{
		return sharedPreferences.getBoolean("Offer podcasts",true);
	}

	public boolean silentHymnsInHours()
	{
		return sharedPreferences.getBoolean(KEY_SILENT_HYMNS_IN_HOURS,false);
	}
	public void setSilentHymnsInHours(boolean enable)
	{
		if (enable == silentHymnsInHours())
			return;
		
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_SILENT_HYMNS_IN_HOURS, enable);
		editor.apply();
		Univ.setSilentHymnsInHours(enable);
	}

	public boolean shouldOfferDanish()
	{
		if ( ! Univ.shouldOfferDanish() )
			return false;
		if (sharedPreferences.getBoolean(KEY_OFFERED_DANISH,false) == true)
			return false;
		return true;
	}
	public void suppressDanishOffer()
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_OFFERED_DANISH,true);
		editor.apply();
	}
	public boolean shouldShowAlleluias()
	{
		return sharedPreferences.getBoolean(KEY_SHOW_ALLELUIAS, true); // the showAlleluias setting's default
	}
	public void setShouldShowAlleluias(boolean show)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_SHOW_ALLELUIAS, show);
		editor.apply();
	}

    class Hour extends Observable
    // details of the current hour, a publisher of
    // 'has changed' notifications
    {
        public int hour = 0;

        void set(int value)
        {
            if (hour == value)
                return;
			init(value);
            setChanged();
            notifyObservers(this);
            if (sharedPreferences != null)
            {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("Hour", hour);
                editor.putFloat("Scroll Ratio", 0);
                editor.apply();
            }
        }

        void init(int hr)
        {
            Univ.setHour(hr);
            hour = hr;
        }
    }
    
	class DateAndCommon extends Observable
    // details of the date and common shown in the browser,
    // a publisher of
    // 'has changed' notifications
    {
        public int yyyymmdd = 0;
        public boolean isViewingToday;
        public int common = 0;

        // For setting the date restoring state:
        void init(int yyyymmdd1,int common1)
        {
            yyyymmdd = yyyymmdd1;
            common = common1;
            isViewingToday = (yyyymmdd == Utilities.adjustedToday());
			Univ.setDate(yyyymmdd, common);
        }

        // For setting the date interactively:
        void set(int yyyymmdd1,int common1)
        {
			ZensanexState.logDebug("Set date = "+yyyymmdd1+" ("+common1+")");
            isViewingToday = (yyyymmdd1 == Utilities.adjustedToday());
            if (yyyymmdd == yyyymmdd1 &&
                common == common1)
                return;
			
            init(yyyymmdd1,common1);
            setChanged();
            notifyObservers(this);
        }
    }
	
	public int getUniqueID()
	{
		if (sharedPreferences == null)
			return 0;
		try {
		return sharedPreferences.getInt(PREF_UNIQUE_ID, 0);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	public void setUniqueID(int uniqueID)
	{
		if (sharedPreferences == null)
			return;
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putInt(PREF_UNIQUE_ID, uniqueID);
	    editor.commit();
	}
}
