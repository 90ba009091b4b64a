/*
 * Abstract store layer shared by the store-specific subclasses. It holds three SKU-keyed maps: a
 * price catalogue, permanent purchases and subscription events. It answers purchasability, price
 * and purchase-state questions by turning album identifiers into SKUs through the abstract
 * getAlbumSKU. Subclasses fill the maps and then call reportCatalogueOrPurchaseChange,
 * reportMonthlyTextSubscriptionExpiryDate or appStoreRegionReceived, which post updates to the
 * main thread through a Handler on the stored context. onActivityCreated must run first, because
 * posting dereferences that context. Catalogue reads lock on the catalogue map; the two purchase
 * maps are locked only by the synchronized getPurchaseHistory.
 */
package com.zensanex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class CommerceBase {
	
    /**
     * Set only by onActivityCreated; runOnMainThread dereferences it, so any report posted before
     * that call throws a NullPointerException.
     */
    Context context;
    public int purchaseInProgress = 0;
    
    
	//  ANDROID INTERFACE
	
	abstract void onActivityCreatedSubclass(MainActivity context);

    /**
     * The context is stored before the subclass hook runs, so the hook can already post work to
     * the main thread.
     */
    void onActivityCreated(MainActivity context) {
        this.context = context;
        onActivityCreatedSubclass(context);
    }

    abstract void onActivityDestroyed(MainActivity context);

    abstract void onActivityResumed(MainActivity context);
    
    public abstract String appStoreRegion();
    
    /**
     * Subclasses call this once the store region is known; the notification is delivered later, on
     * the main thread.
     */
    protected final void appStoreRegionReceived() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AppStoreRegion.appStoreRegionReceived();
            }
        });
    }
    
    
    //  SKUS
	
    // SKU of the monthly text subscription, or null if there is none.
    abstract String monthlyTextSubscriptionSKU();
    
    // Naked form of a SKU, as passed on to Books.
	abstract String nakedSKU(String SKU);
	
	/**
	 * Used only to label entries in the purchase and subscription reports.
	 */
	abstract String shortenedSKU(String SKU);
	
	/**
	 * A null result means there is no SKU for that product; every caller below treats null as not
	 * purchasable or not bought.
	 */
	abstract String getAlbumSKU(String productCode, boolean isTextSubscription);
	
	/**
	 * Looks up both the product code and the subscription flag through UnivAudio, then defers to
	 * the subclass mapping.
	 */
	protected String getAlbumSKU(int identifier) {
		return getAlbumSKU(UnivAudio.getAlbumProductCode(identifier), UnivAudio.albumIsSubscription(identifier));
	}
	
	
	
	//  SUBSCRIPTION PRICES AND PROMOTIONAL PRICES
	
	final boolean canPurchase(int identifier) {
		// assumeAllPurchased returns false in this class, so the answer always comes from the
		// catalogue.
		if (assumeAllPurchased()) {
			return true;
		}
		String SKU = getAlbumSKU(identifier);
		if (SKU == null) {
			return false;
		}
		return canPurchaseSKU(SKU);
	}
	
	// An item can be purchased if it is in the catalogue.
	protected final boolean canPurchaseSKU(String SKU) {
    	// Every catalogue read or copy in this class locks on the map itself, so any code that
    	// writes to it must hold the same lock.
    	synchronized (catalogue) {
    		return (SKU != null) && (catalogue.containsKey(SKU));
    	}
	}
	
	// Whether the monthly text subscription is on sale.
	final boolean canPurchaseTextSubscription() {
		String SKU = monthlyTextSubscriptionSKU();
		return (SKU != null) && canPurchaseSKU(SKU);
	}
	
    /**
     * Encodes the result as a YYYYMMDD integer. 0 means no subscription has ever been recorded,
     * and 99991231 stands for an auto-renewing one. Otherwise the value is the end of the latest
     * event; for events added with an auto-renew flag, that end already includes the 31-day
     * duration plus the 7-day grace period.
     */
    private int monthlyTextSubscriptionExpiryDate() {
    	SubscribedItemData subscribedItemData = subscribedItems.get(monthlyTextSubscriptionSKU());
    	if (subscribedItemData == null) {
        	return 0;  // We have never subscribed, thus have no expiry date.
        }
    	SubscribedItemData.Event event = subscribedItemData.latest();
        if (event == null) {
        	return 0;  // We have never subscribed, thus have no expiry date.
        }
        if (event.autoRenew) {
        	return 99991231;  // Auto-renewing subscriptions never expire.
        }
        return YYYYMMDD(event.end);
    }
    
    protected final void reportMonthlyTextSubscriptionExpiryDate() {
    	// The date is computed on the calling thread and captured as a final value; only the store
    	// into ZensanexState runs on the main thread.
    	final int expiryDateYYYYMMDD = monthlyTextSubscriptionExpiryDate();
    	logDebug("Reporting expiry date " + expiryDateYYYYMMDD + ".");
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
            	ZensanexState.state.monthlyTextSubscriptionExpiryDate.set(expiryDateYYYYMMDD);
            }
        });
    }
    
    /**
     * Converts milliseconds to a local-time calendar date in the default time zone. Calendar.MONTH
     * is zero-based, hence the +1. Packing as 10000*year + 100*month + day makes integer order
     * match date order, and purchaseState unpacks it with /10000, /100%100 and %100.
     */
    static final int YYYYMMDD(long timeInMilliseconds) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeInMilliseconds);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int yyyymmdd = 10000 * year + 100 * month + day;
        return yyyymmdd;
    }
    
	// Price of this item, found by searching through
	// the product catalogue held in this CommerceBase.
	final String purchasePriceMessage(int identifier) {
		return purchasePriceMessage(UnivAudio.getAlbumProductCode(identifier), UnivAudio.albumIsSubscription(identifier));
	}
	/**
	 * Returns null when the product code, its SKU or its catalogue entry is missing; otherwise it
	 * uses the monthly wording for subscription entries and the plain wording for the rest.
	 */
	final String purchasePriceMessage(String productCode, boolean isTextSubscription) {
		if (productCode == null) { return null; }
		String SKU = getAlbumSKU(productCode, isTextSubscription);
		if (SKU == null) { return null; }
    	synchronized (catalogue) {
            PriceListData priceListData = catalogue.get(SKU);
            if (priceListData == null) {
                return null;
            }
            if (priceListData.isSubscription) {
            	return "Subscription price: " + priceListData.price + " per month.";
            }
            return "Price: " + priceListData.price + ".";
        }
	}
	
	final String purchasePrice(int identifier) {
		return purchasePrice(UnivAudio.getAlbumProductCode(identifier), UnivAudio.albumIsSubscription(identifier));
	}
	/**
	 * Same lookup chain as purchasePriceMessage, but returns the store's raw price string
	 * unchanged.
	 */
	final String purchasePrice(String productCode, boolean isTextSubscription) {
		if (productCode == null) { return null; }
		String SKU = getAlbumSKU(productCode, isTextSubscription);
		if (SKU == null) { return null; }
    	synchronized (catalogue) {
            PriceListData priceListData = catalogue.get(SKU);
            if (priceListData == null) {
                return null;
            }
            return priceListData.price;
        }
	}
	
    /**
     * A linear scan over the SKU of every album from allAlbumIdentifiers(true), plus the monthly
     * text SKU. The argument must be non-null, because equals is called on it.
     */
    protected boolean isSubscriptionSKU(String identifier) {
        int[] allAlbums = UnivAudio.allAlbumIdentifiers(true);
        for (int album : allAlbums) {
            String albumSKU = getAlbumSKU(album);
            if (albumSKU != null) {
                if (identifier.equals(albumSKU))
                    return true;
            }
        }
        String monthlyTextSubscriptionSKU = monthlyTextSubscriptionSKU();
        if (monthlyTextSubscriptionSKU != null) {
            if (identifier.equals(monthlyTextSubscriptionSKU))
                return true;
        }
        return false;
    }

    
    //  STARTING PURCHASES
    
    public abstract void skuStartPurchase(Activity context, String SKU, boolean isTextSubscription);
    
    abstract void startPurchase(Activity context, String SKU, boolean isTextSubscription);
    
    abstract void startPurchase(MainActivity context, int identifier);
    
    abstract void startTextSubscriptionPurchase(MainActivity context);
    
	
	//  SUBSCRIPTION MANAGEMENT AND REPORTING

    public String manageSubscriptionsMenuName() {
        return null;
    }

    public void performManageSubscriptions(Activity activity) {
    }

	public String j() {
		return "";
	}

    public String getReportText() {
        return "";
    }

    public String getPriceListReport() {
        return "";
    }

    public String getQueryPurchasesReport() {
	    return "";
    }

    public void showPendingAlert(Context context, int whatReportFlag) {
	}
	
	/**
	 * True as soon as any event has been recorded for the album's SKU, whether or not that period
	 * has ended.
	 */
	final boolean wasEverSubscribed(int identifier) {
		String SKU = getAlbumSKU(identifier);
		if (SKU == null) {
			return false;
		}
		SubscribedItemData subscribedItemData = subscribedItems.get(SKU);
		if (subscribedItemData == null) {
			return false;
		}
		return subscribedItemData.latest() != null;
	}
	
	/**
	 * The three missing-data cases (no SKU, no entry, no event) all return the same
	 * not-yet-subscribed message.
	 */
	final String subscriptionStatusMessage(int identifier) {
		String SKU = getAlbumSKU(identifier);
		if (SKU == null) {
			return "According to , you have not yet subscribed.";
		}
		SubscribedItemData subscribedItemData = subscribedItems.get(SKU);
		if (subscribedItemData == null) {
			return "According to , you have not yet subscribed.";
		}
		SubscribedItemData.Event event = subscribedItemData.latest();
		if (event == null) {
			return "According to , you have not yet subscribed.";
		}
		new Date(event.start);
		Formatter formatter = new Formatter();
		StringBuilder sb = new StringBuilder();
		sb.append("According to \"+whom+\", your last subscription started on ");
		formatter.format("e %B %Y", sb);
		return sb.append(" and expired a month later.").toString();
	}
	
	ArrayList<String> allSKUs(boolean isForTextSubscription) {
		// A TreeSet drops SKUs shared by several identifiers and yields them in sorted order.
		TreeSet<String> skus = new TreeSet<String>();
        String albumSKU, monthlyTextSubscriptionSKU;
        for (int album : UnivAudio.allAlbumIdentifiers(isForTextSubscription)) {
            albumSKU = getAlbumSKU(album);
            if (albumSKU != null) {
                skus.add(albumSKU);
            }
        }
        // For the text-subscription list, only the monthly SKU is added. Otherwise identifiers 49
        // and 54 are added, the same ones that purchaseStateRSV and purchaseStateDANM check,
        // followed by every purchasable book.
        if (isForTextSubscription) {
            monthlyTextSubscriptionSKU = monthlyTextSubscriptionSKU();
            if (monthlyTextSubscriptionSKU != null) {
            	skus.add(monthlyTextSubscriptionSKU);
            }
        } else {
            albumSKU = getAlbumSKU(49);
            if (albumSKU != null) {
            	skus.add(albumSKU);
            }
            albumSKU = getAlbumSKU(54);
            if (albumSKU != null) {
            	skus.add(albumSKU);
            }
            // And finally all the books.
            for (String bookIdentifier : Books.allPurchasableSKUs()) {
            	albumSKU = getAlbumSKU(bookIdentifier, false);
            	if (albumSKU != null) {
            		skus.add(albumSKU);
            	}
            }
        }
        String[] skusArray = skus.toArray(new String[0]);
        // Returns a fresh, resizable list that the caller may modify.
        return new ArrayList<>(Arrays.asList(skusArray));
	}
    
    protected String[] getSubscribedSKUs() {
    	// Lists only SKUs that have at least one recorded event.
    	return subscribedItems.getSubscribedSKUs();
    }
    
    /**
     * Events accumulate per SKU and are never replaced or merged, so duplicates are kept; the
     * holder is created the first time a SKU appears.
     */
    protected void addSubscribedItem(String SKU, long date, boolean autoRenew, UnivPurchaseState state) {
    	SubscribedItemData subscribedItemData = subscribedItems.get(SKU);
    	if (subscribedItemData == null) {
    		subscribedItemData = new SubscribedItemData(SKU);
            subscribedItems.put(SKU, subscribedItemData);
    	}
        subscribedItemData.events.add(new SubscribedItemData.Event(date, autoRenew, state));
    }
    
    /**
     * Records a period with an explicit end; the Event constructor marks it as BOUGHT and not
     * auto-renewing.
     */
    protected void addSubscribedItem(String SKU, long start, long end) {
    	SubscribedItemData subscribedItemData = subscribedItems.get(SKU);
    	if (subscribedItemData == null) {
    		subscribedItemData = new SubscribedItemData(SKU);
            subscribedItems.put(SKU, subscribedItemData);
    	}
        subscribedItemData.events.add(new SubscribedItemData.Event(start, end));
    }
    

    
    //  TESTING FLAGS
    
    private final boolean assumeAllPurchased() {
        return false;
    }
    
    
    // MUSIC AND BOOKS - PURCHASE STATE
    
    // The RSV and DANM purchase states: 2 = bought, 1 = can be bought, 0 = not available.
    
    int purchaseStateRSV() {
    	int effectiveState = Univ.get(23);
    	
    	// If we have bought the text, tell client code.
    	if (effectiveState >= 2) {
        	return effectiveState;
        }
    	
    	// Or if we are currently subscribed.
    	if (havePurchased(49, YYYYMMDD(System.currentTimeMillis()))) {
        	return 2;
        }
    	
    	if (effectiveState == 1) {
    		return 1;
    	}
    	
    	// Tell client code that we can buy the text.
    	if (canPurchase(49))
    		return 1;
    	
    	// Tell client code that we cannot buy the text.
    	return 0;
    }
    
    /**
     * There is no stored state here; the result comes only from the purchase records and the
     * catalogue.
     */
    int purchaseStateDANM() {  
    	
    	// If we have bought or are currently subscribed, tell client code.
    	if (havePurchased(54, YYYYMMDD(System.currentTimeMillis()))) {
        	return 2;
        }
    	
    	if (canPurchase(54))
    		return 1;
    	
    	return 0;
    }
    
    final boolean havePurchased(int identifier, int expiryDateYYYYMMDD) {
        // Only BOUGHT counts, so a WAITING purchase is reported as not purchased.
        return purchaseState(identifier, expiryDateYYYYMMDD) == UnivPurchaseState.BOUGHT;
    }
    
    // If expiryDateYYYYMMDD is zero, the present time is used.
    // Otherwise it is a YYYYMMDD date, taken at noon local time.
	final UnivPurchaseState purchaseState(int identifier, int expiryDateYYYYMMDD) {
        
		// Checking the product code first also keeps getAlbumSKU from being called for identifiers
		// that UnivAudio does not know.
		if (UnivAudio.getAlbumProductCode(identifier) == null) return UnivPurchaseState.NOT_BOUGHT;
        
        String SKU = getAlbumSKU(identifier);
        if (SKU == null) {
        	return UnivPurchaseState.NOT_BOUGHT;
        }
        
        return purchaseState(SKU, expiryDateYYYYMMDD);
	}
	
	/**
	 * The order of checks matters. A permanent purchase wins and returns its stored state, which
	 * may be WAITING. Otherwise subscriptions are consulted, starting from the event with the
	 * latest start.
	 */
	final UnivPurchaseState purchaseState(String SKU, int expiryDateYYYYMMDD) {
        
        if (SKU == null) {
			return UnivPurchaseState.NOT_BOUGHT;
		}
        
        if (assumeAllPurchased()) {
        	return UnivPurchaseState.BOUGHT;
        }
		
        // Maybe this item has been permanently purchased. We should have a receipt in our purchases list.
		PurchasedItemData purchasedItemData = purchasedItems.get(SKU);
		if (purchasedItemData != null) {
			return purchasedItemData.state;
		}

		// Is there a subscription?
		SubscribedItemData subscribedItemData = subscribedItems.get(SKU);
		if (subscribedItemData == null) {
			return UnivPurchaseState.NOT_BOUGHT;
        }

		// Find the latest subscription event.
		SubscribedItemData.Event event = subscribedItemData.latest();
        if (event == null) {
            return UnivPurchaseState.NOT_BOUGHT;
        }
        
        long nowInMilliseconds = System.currentTimeMillis();
        long expiryDateInMilliseconds;
        // The integer is split back with /10000, (/100 % 100) - 1 for the zero-based month, and
        // %100, and then set to 12:00:00 local time.
        if (expiryDateYYYYMMDD != 0) {
            Calendar requestedDate = Calendar.getInstance();
            int expiryYear = expiryDateYYYYMMDD / 10000;
            int expiryMonth = (expiryDateYYYYMMDD / 100 % 100) - 1;
            int expiryDay = expiryDateYYYYMMDD % 100;
            requestedDate.set(expiryYear, expiryMonth, expiryDay, 12, 0, 0);
            expiryDateInMilliseconds = requestedDate.getTimeInMillis();
        } else {
        	expiryDateInMilliseconds = nowInMilliseconds;
        }
        
        if (event.autoRenew) {
        	// An auto-renewing subscription is still running.
            return event.state;
        }
        
        // event.end for auto-renew-flag events is start plus 38 days, so a lapsed subscription
        // still counts for the 7-day grace period.
        if (nowInMilliseconds <= event.end) {
        	// The present date is not after the end of the latest subscription.
        	return event.state;
        }
        
        // Look for any subscription period covering now, or covering the requested date give or take a day.
        
        for (SubscribedItemData.Event event1 : subscribedItemData.events) {
        	if ((event1.start <= nowInMilliseconds) && (event1.end >= nowInMilliseconds)) {
        		return event.state;
        	}
        	if ((event1.start - ONE_DAY <= expiryDateInMilliseconds) && (event1.end + ONE_DAY >= expiryDateInMilliseconds)) {
        		return event.state;
        	}
        }
        return UnivPurchaseState.NOT_BOUGHT;
	}
     
    
    /**
     * Synchronized on the instance; the two sections are separated by a blank line, and the result
     * is empty when both maps are empty.
     */
    public synchronized String getPurchaseHistory() {
    	String purchases = purchasedItems.report();
    	String subscriptions = subscribedItems.report();
    	StringBuilder sb = new StringBuilder();
    	boolean purchasesPresent = false;
    	if (purchases.length() > 0) {
    		sb.append("Purchases:\n");
    		sb.append(purchases);
    		purchasesPresent = true;
    	}
    	if (subscriptions.length() > 0) {
    		if (purchasesPresent) {
    			sb.append("\n");
    		}
    		sb.append("Subscriptions:\n");
    		sb.append(subscriptions);
    	}
    	return sb.toString();
    }
    
    
    //  CHANGES TO PURCHASES AND SUBSCRIPTIONS - REPORTING TO CLIENT CODE
    
    //  Reports are posted to the main thread.
    
    protected void runOnMainThread(Runnable funct) {
        // A new Handler is made on each call. Posting always defers the work until after the
        // current main-thread message, even when the caller is already on the main thread.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(funct);
    }
    
    protected void reportCatalogueOrPurchaseChange() {
        // The Runnable reads purchasedItems and the catalogue when it runs, not when it is posted,
        // so later changes are included.
        runOnMainThread(
            new Runnable() { public void run() {
                // Pass the purchased items and the price list to Books.
                Books.setPurchasedSKUs(purchasedItems.nakedPurchasedSKUs());
                Books.setPriceList(nakedPriceList());
                // Refresh the music and book content.
        		ZensanexState.state.musicContentUpdate.setPurchaseData();
        		ZensanexState.state.bookContentUpdate.setPurchaseData();
            }}
        );
    }
    
    // Return the catalogue as a sequence of naked SKU/price pairs in the form "SKU=price".

    String[] nakedPriceList() {
        ArrayList<String> result = new ArrayList<String>();
        ArrayList<Map.Entry<String,PriceListData>> catalogue0;
        // Entries are copied under the lock and formatted outside it. Entries whose naked SKU is
        // null or empty are skipped, and the rest become "naked=price" strings in SKU order.
        synchronized (catalogue) {
            catalogue0 = new ArrayList<>(catalogue.entrySet());
        }
        Iterator<Map.Entry<String,PriceListData>> it = catalogue0.iterator();
        while (it.hasNext()) {
            Map.Entry<String,PriceListData> pair = it.next();
            PriceListData value = pair.getValue();
            String naked = nakedSKU(pair.getKey());
            if ((naked != null) && (!naked.isEmpty())) {
            	result.add(naked + "=" + value.price);
            }
        }
        return result.toArray(new String[0]);
    }
    
    
    
    //  LOGGING

    private static void logDebug(String message) {
        Log.d(commerceDebugTag, message);
    }

    private static void logError(String message) {
        Log.e(commerceDebugTag, message);
    }

    private static void logWarning(String message) {
        Log.w(commerceDebugTag, message);
    }

    private static void logInfo(String message) {
        Log.i(commerceDebugTag, message);
    }

    private static void logVerbose(String message) {
        Log.v(commerceDebugTag, message);
    }
    
    private static final String commerceDebugTag = "CommerceBase";

    
    //  TYPES
    
    static enum UnivPurchaseState {
        /**
         * isPurchased is true only for BOUGHT; WAITING counts as not purchased everywhere.
         */
        NOT_BOUGHT  { boolean isPurchased() { return false; } },
        WAITING     { boolean isPurchased() { return false; } },
        BOUGHT      { boolean isPurchased() { return true; } };
    }

    

    
    //  OPTIONAL SUBSCRIPTION DURATION AND GRACE PERIODS

    final static long ONE_DAY = 86400000;
    /**
     * ONE_DAY is 24*60*60*1000 ms, so a flag-built event ends (31 + 7) * ONE_DAY = 3,283,200,000
     * ms after it starts.
     */
    final static long SUBSCRIPTION_GRACE_MILLISECONDS = 7 * ONE_DAY;
    final static long SUBSCRIPTION_DURATION_MILLISECONDS = 31 * ONE_DAY;
    

    
    //  DATA STRUCTURES
    
    static final class PriceListData {
		/**
		 * The price is kept as the store-formatted string and shown verbatim in messages and in
		 * nakedPriceList.
		 */
		String price;
    	boolean isSubscription;
    	
    	PriceListData(String price, boolean isSubscription) {
    		this.price = price;
    		this.isSubscription = isSubscription;
    	}
    }
    
    protected final TreeMap<String, PriceListData> catalogue = new TreeMap<>();
    
    static final class PurchasedItemData {
    	final String SKU;
    	final long date;
    	final UnivPurchaseState state;
    	
    	PurchasedItemData(String SKU, long date, UnivPurchaseState state) {
    		this.SKU = SKU;
    		this.date = date;
    		this.state = state;
    	}
    }
    
    /**
     * An inner class, so report and nakedPurchasedSKUs can call the enclosing instance's
     * shortenedSKU and nakedSKU. The report has one line per SKU, in SKU order, with " pending"
     * added for WAITING entries.
     */
    final class PurchasedItemCollection extends TreeMap<String, PurchasedItemData> {
    	
    	String report() {
    		StringBuilder sb = new StringBuilder();
    		boolean firstPurchase = true;
    		for (Map.Entry<String, PurchasedItemData> eventPair: this.entrySet()) {
    			if (!firstPurchase) {
    				sb.append('\n');
    			}
    			PurchasedItemData data = eventPair.getValue();
    			sb.append(shortenedSKU(data.SKU));
    			sb.append(" on ");
    			sb.append(new Date(data.date).toString());
    			if (data.state == UnivPurchaseState.WAITING) {
        			sb.append(" pending");
        		}
    			firstPurchase = false;
    		}
    		return sb.toString();
    	}
    	
    	/**
    	 * Only BOUGHT entries are passed on; WAITING entries and SKUs with no naked form are left
    	 * out.
    	 */
    	String[] nakedPurchasedSKUs() {
    		ArrayList<String> nakedSKUs = new ArrayList<>();
    		for (Map.Entry<String, PurchasedItemData> eventPair: this.entrySet()) {
                PurchasedItemData data = eventPair.getValue();
                if (data.state == UnivPurchaseState.BOUGHT) {
                    String naked = nakedSKU(data.SKU);
                    if ((naked != null) && (!naked.isEmpty())) {
                        nakedSKUs.add(naked);
                    }
                }
            }
    		return nakedSKUs.toArray(new String[0]);
    	}
    }
    
    protected final PurchasedItemCollection purchasedItems = new PurchasedItemCollection();

    final static class SubscribedItemData {
    
    	final String SKU;
    	final ArrayList<Event> events;
    	
    	SubscribedItemData(String SKU) {
    		events = new ArrayList<>();
    		this.SKU = SKU;
    	}
    	
    	static final class Event {
    		final long start;
    		final boolean autoRenew;
        	final long end;
        	final UnivPurchaseState state;
    		
    		Event(long start, boolean autoRenew, UnivPurchaseState state) {
    			this.start = start;
    			this.autoRenew = autoRenew;
    			// The end includes the grace period; the auto-renew flag is stored, and
    			// purchaseState checks it before this end.
    			this.end = start + SUBSCRIPTION_DURATION_MILLISECONDS + SUBSCRIPTION_GRACE_MILLISECONDS;
    			this.state = state;
    		}
    		
    		// A bought subscription period with an explicit end.
    		Event(long start, long end) {
    			this.start = start;
    			this.autoRenew = false;
    			this.end = end;
    			this.state = UnivPurchaseState.BOUGHT;
    		}
    	}
    	
    	/**
    	 * Picks the event with the largest start. Because the comparison is strict, a tie keeps
    	 * the earlier-added event; the result is null only when no events exist.
    	 */
    	Event latest () {
    		Event latest = null;
    		for (Event event1: events) {
    			if ((latest == null) || (event1.start > latest.start)) {
    				latest = event1;
    			}
    		}
    		return latest;
    	}
    }
    
    final class SubscribedItemCollection extends TreeMap<String, SubscribedItemData> {
    	
    	/**
    	 * One line per SKU in sorted order, showing the latest event's start and marking
    	 * auto-renewal; a SKU with no events shows its short form alone.
    	 */
    	String report() {
    		StringBuilder sb = new StringBuilder();
    		boolean firstSubscription = true;
    		for (Map.Entry<String, SubscribedItemData> eventPair: this.entrySet()) {
    			if (!firstSubscription) {
    				sb.append('\n');
    			}
    			SubscribedItemData data0 = eventPair.getValue();
    			sb.append(shortenedSKU(data0.SKU));
    			SubscribedItemData.Event data = data0.latest();
    			if (data != null) {
    				sb.append(" on ");
    				sb.append(new Date(data.start).toString());
    				if (data.autoRenew) {
    					sb.append(" (auto-renew)");
    				}
    			}
    			firstSubscription = false;
    		}
        	return sb.toString();
    	}
    	
        String[] getSubscribedSKUs() {
        	ArrayList<String> SKUs = new ArrayList<>();
    		for (Map.Entry<String, SubscribedItemData> itemPair: this.entrySet()) {
    		    SubscribedItemData data = itemPair.getValue();
                SubscribedItemData.Event latestEvent = data.latest();
    			if (latestEvent == null) {
                    continue;
                }
    			SKUs.add(data.SKU);
    		}
    		return SKUs.toArray(new String[0]);
        }
    }
    
    protected final SubscribedItemCollection subscribedItems = new SubscribedItemCollection();
    
}
