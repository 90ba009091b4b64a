/*
 * Sets up the process-wide application state: at startup it prepares the file and download
 * helpers, opens the raw data resource for `Univ`, copies the illustration index into the cache,
 * and starts watching the network so `SoupManager` hears about connects and disconnects. A
 * timestamped in-memory activity log is shared through static methods, and activity lifecycle
 * callbacks keep a count of started activities to log foreground and background changes.
 * Registration codes and their signatures are kept in the default SharedPreferences, checked by
 * `Univ`, and then placed in the static `registrationCode`, which drives the app naming, the
 * banner and the activity delegate. Incoming VIEW intents are parsed for an hour and date, or for
 * a registration code, depending on the build constant. The constructor publishes the instance
 * through the static `application` field, so static helpers that read it need the application to
 * exist first.
 */
package com.zensanex.android;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Abstract, so a concrete subclass is what gets instantiated; it is also the `Utilities` delegate
 * until a registration code is accepted.
 */
public abstract class UnivApplication
extends Application
implements Utilities.ActivityDelegate, Utilities.AppStoreDetection, Application.ActivityLifecycleCallbacks
{
    public final static boolean FORCE_SOUP_WHENEVER_AVAILABLE = true;

    /**
     * Tag used by the private log helpers below; the activity log and a few other calls use their
     * own tags.
     */
    private static final String CLASSNAME = "Application";
    private static void logDebug(String message) { Log.d(CLASSNAME, message); }
    private static void logInfo(String message) { Log.i(CLASSNAME, message); }
    private static void logError(String message) { Log.e(CLASSNAME, message); }
    private static void logWarning(String message) { Log.w(CLASSNAME, message); }
    private static void logVerbose(String message) { Log.v(CLASSNAME, message); }

    public final static boolean LOLLIPOPS = true;
    /**
     * Holds `PendingIntent.FLAG_MUTABLE` on Android S and later and 0 before that, so OR-ing it
     * into PendingIntent flags adds nothing on older versions.
     */
    public static int PendingIntent_FLAG_MUTABLE;

    /**
     * Grows without limit for the life of the process; every entry is one line ending in a
     * newline.
     */
    public static final StringBuilder activityLogger;
    private static Formatter formatter;

    static {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent_FLAG_MUTABLE = PendingIntent.FLAG_MUTABLE;
        } else {
            PendingIntent_FLAG_MUTABLE = 0;
        }

        // The formatter writes straight into `activityLogger`, so each timestamp lands in the same
        // buffer as the event text.
        activityLogger = new StringBuilder();
        formatter = new Formatter(activityLogger);
    }

    public static final synchronized String activityLog()
    { return activityLogger.toString(); }

    /**
     * Not synchronized itself; `logActivity` calls it while holding the class lock, so the
     * timestamp and the event text are written together. The output has the form "14:05:09 ",
     * giving hours, minutes and seconds followed by a space.
     */
    public static final StringBuilder timestampActivity()
    { formatter.format("%1$tH:%1$tM:%1$tS ", new Date());
      return activityLogger;
    }

    /**
     * Synchronized on the class, as `activityLog` is, so a reader never sees half of a line.
     */
    public static final synchronized void logActivity(String event)
    { timestampActivity()
      .append(event)
      .append('\n');
      Log.w("ActivityLog", event);
    }

    /**
     * Counts activities that are started but not yet stopped; a count of 0 means no activity is
     * visible.
     */
    private int activityReferences = 0;
    private boolean isActivityChangingConfigurations = false;
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {  }
    /**
     * With two activities A and B: starting A takes the count 0→1 and logs foreground; starting B
     * gives 2; stopping A gives 1; stopping B gives 0 and logs background.
     */
    @Override public void onActivityStarted(Activity activity) {
        if (++activityReferences == 1 && !isActivityChangingConfigurations) {
            logActivity("App enters foreground.");
        }
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {
        // Saved on each stop, so during a rotation the count can briefly reach 0 and then 1 again
        // without either log line; the next ordinary stop resets the flag.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        if (--activityReferences == 0 && !isActivityChangingConfigurations) {
            logActivity("App enters background.");
        }
    }
    @Override public void onActivityDestroyed(Activity activity) {}

    private static Executor mainThreadExecutor = null;

    /**
     * Lets repeated connect reports be reduced to one notice until a disconnect resets it.
     */
    private boolean networkWasLastReportedAsConnected = false;

    /**
     * For example, two `onAvailable` calls in a row log once and notify `SoupManager` once.
     * Disconnects are always forwarded.
     */
    private void networkIsConnected() {
        /* The API could call us multiple times. */
        if (networkWasLastReportedAsConnected) { return; }
        networkWasLastReportedAsConnected = true;

        logActivity("Network is connected.");

        SoupManager.manager().receiveNewsOfNetworkConnection();
    }

    private void networkIsDisconnected() {
        networkWasLastReportedAsConnected = false;

        logActivity("Network is disconnected.");

        SoupManager.manager().receiveNewsOfNetworkDisconnection();
    }

    /**
     * `LOLLIPOPS` is true, so the NetworkCallback-based monitor is the one registered.
     */
    private void setUpNetworkMonitor() {
        if (LOLLIPOPS) { setUpNetworkMonitor_21(); return; }
        else { setUpNetworkMonitor_14(); return; }
    }

    private void setUpNetworkMonitor_21()   {
        // Only `onAvailable` and `onLost` change state; a capability change just calls the
        // superclass.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override public void onAvailable(Network network)   {
                super.onAvailable(network);
                networkIsConnected();
                return;
            }

            @Override public void onLost(Network network)   {
                super.onLost(network);
                networkIsDisconnected();
            }

            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)   {
                super.onCapabilitiesChanged(network, networkCapabilities);
            }
        };

        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            // On N and later the callback follows the system default network; before N it follows
            // any network that has the internet capability.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { connectivityManager.registerDefaultNetworkCallback(networkCallback); }
            else { connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback); }
        }
    }

    private void setUpNetworkMonitor_14() {
        BroadcastReceiver networkMonitorBroadcastReceiver =
            new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    if (intent == null)
                        return;

                    String intentNetworkAction = intent.getAction() ;
                    if (!intentNetworkAction.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                        return;

                    // The extra defaults to false, so a broadcast without it counts as connected.
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (!noConnectivity) {
                        networkIsConnected();
                    } else {
                        networkIsDisconnected();
                    }
                }
            };

        registerReceiver(
            networkMonitorBroadcastReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );

    }

    public static synchronized Executor mainExecutor() {
        // Created lazily under the class lock, so every caller gets the same instance; runnables
        // run on the main thread in the order they were posted.
        if (mainThreadExecutor == null)
            mainThreadExecutor = new Executor() {
                final Handler handler = new Handler(Looper.getMainLooper());
                @Override public void execute(Runnable runnable) {
                    handler.post(runnable);
                }
            };
        return mainThreadExecutor;
    }

    /**
     * Runs before `onCreate`, so `application` and `Utilities.delegate` are set before any
     * lifecycle callback.
     */
    protected UnivApplication() {
        super();
        Log.w("UnivApplication", "UnivApplication()");
        Utilities.delegate = this;
        application = this;
    }

    public static UnivApplication application;

    /**
     * True only when the current registration code equals one fixed code.
     */
    static boolean shouldLogAudioVisibility() {
        return (application.registrationCode != null &&
                application.registrationCode.length() != 0 &&
                application.registrationCode.equals("000-204-303")
               );
    }

    /**
     * True when the registration code equals either of two fixed codes.
     */
    public static boolean isMyCatholicCalendar() {
        return (registrationCode != null &&
                registrationCode.length() != 0 &&
                (registrationCode.equals("000-204-303") || registrationCode.equals("345-138-704"))
               );
    }

    protected void apply(String regCode, String signature) {
        // `Univ.parse` checks the code and signature against this device's identity; a result
        // above 0 means they were accepted. When it is not, `registrationCode` and the delegate
        // keep their earlier values.
        if (Univ.parse(regCode, signature, Univ.getIdentity(getApplicationContext())) > 0) {
            registrationCode = regCode;
            // Once registered, the no-op delegate replaces this application as the `Utilities`
            // delegate.
            Utilities.delegate = new NoSubscriptions(registrationCode);
        }
    }

    /**
     * Static and shared by the naming, banner and code-check helpers; null or empty means not
     * registered.
     */
    public static String registrationCode = null;

    private SharedPreferences sharedPreferences;

    public static final boolean BUILT_AS_ZENSANEX = false;
    public static final boolean BUILT_AS_CALENDAR = true;

    public static final boolean isZensanexOrUpgrade() {
        // With BUILT_AS_CALENDAR true and BUILT_AS_ZENSANEX false, the result depends only on a
        // non-empty registrationCode.
        return BUILT_AS_ZENSANEX || !BUILT_AS_CALENDAR || ((registrationCode != null) && (registrationCode.length() != 0));
    }

    /**
     * Returns the upgraded app name whenever `isZensanexOrUpgrade` holds, otherwise the base
     * calendar name.
     */
    public static final String upgradedAppName() {
        return isZensanexOrUpgrade() ? "Zensanex" : "Catholic Calendar";
    }

    /**
     * With `BUILT_AS_ZENSANEX` false, a non-empty registration code adds a "+" to the calendar
     * name.
     */
    public static final String appNameWithUpgradeIndicator() {
        return BUILT_AS_ZENSANEX ? "Zensanex" : (((registrationCode != null) && (registrationCode.length() != 0)) ? "Catholic Calendar+" : "Catholic Calendar");
    }

    public static final String APPNAME_AS_BUILT = BUILT_AS_ZENSANEX ? "Zensanex" : "Catholic Calendar";


    /* This function simply calls File.getAbsolutePath() but in the case where f is null,
       it returns null.
    */
    public static String AbsolutePath(File f) {
        return (f != null) ? f.getAbsolutePath() : null;
    }

    /**
     * Reads the same "z_Recency" key that `saveRecencyData` writes; the value is "" when nothing
     * has been stored yet.
     */
    private void loadRecencyData()
    { String s = sharedPreferences.getString("z_Recency", "");
      Univ.setRecencyData(s);
    }

    public void saveRecencyData()
    { String s = Univ.getRecencyData();
      SharedPreferences.Editor prefEditor = sharedPreferences.edit();
      prefEditor.putString("z_Recency", s);
      // `apply()` writes in the background; the in-memory preferences change right away.
      prefEditor.apply();
    }

    @Override public void onCreate() {
        Log.w("UnivApplication", "onCreate()");

        super.onCreate();

        // Must come before `loadRecencyData` and every preference-based method, which read this
        // field.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int i;

        // The file helpers are set up before the `UnivAudio` directory calls, which read
        // directories from `MusicFiles`.
        AppStoreRegion.setup(this.getApplicationContext());

        IllustrationFiles.setup(this.getApplicationContext());
        IllustrationDownloads.setup(this.getApplicationContext());

        PodcastFiles.setup(this.getApplicationContext());
        PodcastDownloads.setup(this.getApplicationContext());

        MusicFiles.setup(this.getApplicationContext());
        MusicDownloads.setup(this.getApplicationContext());

        UpdateCheck.setup(this.getApplicationContext());

        loadRecencyData();

        UnivAudio.setSoupDirectory(AbsolutePath(MusicFiles.soupDirectory()));
        UnivAudio.setSoupCacheDirectory(AbsolutePath(MusicFiles.soupCacheDirectory()));
        UnivAudio.setSoupIndexDirectory(AbsolutePath(MusicFiles.soupIndexDirectory()));

        // Lifecycle counting and network monitoring start only after the data setup above.
        registerActivityLifecycleCallbacks(this);
        setUpNetworkMonitor();

        UnivAudio.deleteAllOldMP3Files();

        logDebug("Downloaded: " + MusicFiles.toString(MusicFiles.musicFiles.downloadedFiles()));
        logDebug("Need update: " + MusicFiles.toString(MusicFiles.musicFiles.filesNeedingUpdate()));
        logDebug("Need check: " + MusicFiles.toString(MusicFiles.musicFiles.filesNeedingCheck()));

        Resources resources = getResources();
        try {
            // Once `Univ.init` has run, `Univ.set` passes along the app store value; if the
            // resource is missing, both steps are skipped and only an error is logged.
            AssetFileDescriptor resource = resources.openRawResourceFd(R.raw.univ);

            // `dup` gives a second descriptor, and `detachFd` hands its raw int to the caller.
            // Closing the AssetFileDescriptor below therefore leaves the duplicate open for the
            // native side.
            int fd = android.os.ParcelFileDescriptor.dup(resource.getFileDescriptor()).detachFd();
            long offset = resource.getStartOffset();
            long length = resource.getLength();
            resource.close(); // the native code keeps its own descriptor

            Univ.init(fd, offset, length);
            Univ.set(12, whichAppStoreForCalendar());
        } catch (Resources.NotFoundException x) {
            Log.e("Zensanex", "Couldn't open univ.dat");
        } catch (IOException x) {
            x.printStackTrace();
        }

        Univ.setUserInterfaceLanguage(Utilities.getUserInterfaceLanguage());

        ZensanexState.state.connectToContext(this.getApplicationContext());
        Upstate.setup(this.getApplicationContext());

        AssetManager assets = getAssets();

        // Copy illustrations/index.txt from the assets into the cache directory and pass the filename to Univ.

        File indexCopy = new File(getCacheDir(), "index.txt");
        InputStream istream = null;

        try
        {
            // Any failure here, including a failed close of the input stream, sets `indexCopy` to
            // null, so `Univ.initIllustrationIndex` is skipped further down.
            istream = assets.open("illustrations/index.txt");

            // Removes any copy left from an earlier run before writing a new one.
            indexCopy.delete();
            FileOutputStream ostream = new FileOutputStream(indexCopy);
            byte[] data = new byte[1024];
            try
            {
                // Copies in 1024-byte chunks until `read` returns -1 at the end of the stream.
                while ((i = istream.read(data)) > 0)
                    ostream.write(data, 0, i);
            }
            finally { ostream.close(); }
        }
        catch (Resources.NotFoundException ignore) { indexCopy = null; }
        catch (IOException ignore) { indexCopy = null; }
        finally { if (istream != null) { try { istream.close(); } catch (IOException e) { indexCopy = null; } } }

        // Read the list of illustration files from the assets.

        String filenames[] = null;
        // A failed listing leaves `filenames` null, and the check below turns it into an empty
        // array.
        try { filenames = assets.list("illustrations"); }
        catch (IOException e) { }

        // Set filenames to an empty list if we failed.

        if (filenames == null)
            filenames = new String[0];

        // If we were able to create the temp file, pass both filenames to Univ.

        if (indexCopy != null)
            Univ.initIllustrationIndex(indexCopy.toString(), filenames);

        // Tell Univ where downloaded illustrations are stored.

        Univ.setIllustrationDownloadDirectory(IllustrationFiles.files.getIllustrationDownloadDirectory());

        // The last of the `Univ` setup steps, after the illustration index and download directory
        // are passed on.
        Univ.setPodcastDownloadedFilename(PodcastFiles.downloadedFilename());
    }

    public void enterRegistrationCode() {
        // The device identity from `Univ.getIdentity` goes in the query so the page can issue a
        // code for this device.
        String url = http__() + "www.liturgy-publisher.example/android-regcode.htm?id=" + Univ.getIdentity(this);
        Intent regcodeIntent = new Intent(Intent.ACTION_VIEW);
        regcodeIntent.setData(Uri.parse(url));
        // Needed because this runs from the application context rather than from an activity.
        regcodeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(regcodeIntent);
    }

    public void buyRegistrationCode() {
        String id = Univ.getIdentity(this);
        // The signature comes from `Univ.signature` over the same identity, and both go in the
        // query.
        String signature = Univ.signature(id);
        String url = http__() + "www.liturgy-publisher.example/worldpay-prepurchase.htm?id=" + id + "&signature=" + signature;
        Intent buycodeIntent = new Intent(Intent.ACTION_VIEW);
        buycodeIntent.setData(Uri.parse(url));
        buycodeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(buycodeIntent);
    }


    public void startZensanex() {
        // Does nothing in a build where `BUILT_AS_ZENSANEX` is true.
        if (BUILT_AS_ZENSANEX) { return; }

        /* Attempt to load the Zensanex app. */
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri.Builder uriBuilder = new Uri.Builder();
        // The URI has only a scheme, so the system opens whichever app handles that scheme.
        uriBuilder.scheme("zensanex");
        Uri uri = uriBuilder.build();
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getApplicationContext().startActivity(intent);
    }

    private long bannerDate() {
        // Fall back to the older int-valued "banner" key if "bannerL" is not set.
        long date = sharedPreferences.getLong("bannerL", 0);
        // A stored int is widened to long; if both keys are missing, the date is 0.
        if (date == 0) { date = sharedPreferences.getInt("banner", 0); }

        Utilities.today();
        Univ.set(10, date);
        return date;
    }

    /**
     * The registration state is read on every call, so calling this again after `receive` or
     * `forget` picks up the change.
     */
    public void refreshBanner() {
        if (isZensanexOrUpgrade()) {
            // -1 marks that no banner is shown for Zensanex or registered builds. Otherwise the
            // stored date is passed on; bannerDate also pushes that date itself.
            Univ.set(10, -1L);
        } else {
            Univ.set(10, bannerDate());
        }
    }

    public void load() {
        // Both values are null when nothing has been stored, and they go to `apply` unchanged.
        String regcode = sharedPreferences.getString("Registration Code", null);
        String signature = sharedPreferences.getString("Signature", null);
        apply(regcode, signature);
    }


    /**
     * Dispatch is fixed by the `BUILT_AS_ZENSANEX` constant, not by the intent.
     */
    public void processIntent(Intent intent) {
        if (BUILT_AS_ZENSANEX) {
            processZensanexIntent(intent);
        } else {
            processCalendarIntent(intent);
        }
    }


    /**
     * Takes http or https VIEW links whose last path segment names an hour. It sets the state's
     * hour, and also its date when an earlier segment parses to a number in range.
     */
    private void processZensanexIntent(Intent intent) {
        String action = intent.getAction();
        if (action == null) { return; }
        if (!action.equals(Intent.ACTION_VIEW)) { return; }

        Uri inUri = intent.getData();
        if (inUri == null) { return; }
        if (!inUri.getScheme().equalsIgnoreCase("http") && !inUri.getScheme().equalsIgnoreCase("https")) { return; }
        /* enough checking.  It's clearly a web link of some sort */

        /* Clear data so we can't re-open the intent again later. */
        intent.setData(null);

        // The intent data is already cleared at this point, so an early return here still uses up
        // the link.
        List<String> segments = inUri.getPathSegments();
        if (segments.size() == 0) { return; }  // URI has no path

        // Worked example: "-iLauds.htm" loses its "-i" prefix to give "Lauds.htm", then its
        // extension to give "Lauds". That matches "lauds" ignoring case, so hour becomes 4.
        String segment = segments.get(segments.size()-1);

        /* prune "-i" prefix */
        if (segment.length() > 2 && segment.substring(0, 2).equalsIgnoreCase("-i")) {
            // The length must be above 2, so a bare "-i" segment is left as it is.
            segment = segment.substring(2);
        }

        /* Prune extra junk such as the file extension. */
        int predot = segment.lastIndexOf(".");
        // Cuts at the last dot, so "lauds.x.htm" becomes "lauds.x" and then matches nothing.
        if (predot >= 0) { segment = segment.substring(0, predot); }

        String[] hourSegmentCandidates = new String[]{ "today", "mass", "readings", "lauds", "terce", "sext", "none", "vespers", "compline" };
        // Paired by index with the names above; the two arrays must stay the same length and in
        // the same order.
        int[] hourEnums = new int[]{ 0, 6, 2, 4, 7, 8, 9, 3, 5 };

        /* Match the last URI segment against the known hours. */
        int hour = -1;
        for (int i = 0; i < hourSegmentCandidates.length; i++) {
            if (segment.equalsIgnoreCase(hourSegmentCandidates[i])) {
                hour = hourEnums[i];
                break;
            }
        }
        if (hour == -1) { return; }  /* no match means not a known hour */

        int date = 0;
        // Scans every segment except the last one. The first value that parses into the range
        // wins; segments that are not numbers stay 0 and are skipped.
        for (int i = 0; i < segments.size()-1; i++) {
            int possibleDate = 0;
            try {
                possibleDate = Integer.parseInt(segments.get(i));
            } catch (Exception e) {
                /* don't care */
            }
            // Both ends are inclusive, so 20250000 and 21000000 are both accepted.
            if (possibleDate >= 20250000 && possibleDate <= 21000000) {
                date = possibleDate;
                break;
            }
        }

        // The hour is always set; the date is changed only when a segment qualified, and it is
        // stored together with a second value of 0.
        ZensanexState.state.hour.set(hour);

        if (date != 0) {
            ZensanexState.state.dateAndCommon.set(date, 0);
        }
    }


    /**
     * Takes VIEW intents with the custom scheme whose query carries both "regcode" and
     * "signature". It checks them with `Univ.parseRegcode` and only then passes them to `receive`.
     */
    private void processCalendarIntent(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) { return; }
        Uri uri = intent.getData();
        if (uri == null) { return; }
        if (!uri.getScheme().equalsIgnoreCase("zensanex-calendar")) { return; }

        /* Clear data so we can't re-open the intent again later. */
        intent.setData(null);

        /* Load intent */
        String regCode = uri.getQueryParameter("regcode");
        String signature = uri.getQueryParameter("signature");
        if (regCode == null || signature == null) { return; }
        // A result of 0 means `Univ` rejected the URI, so nothing is stored.
        if (Univ.parseRegcode(this, uri) == 0) {
            Log.e("Catholic Calendar", "Invalid intent: " + uri.getQuery());
            return;
        }
        receive(regCode, signature);
    }

    /**
     * Saves the code and signature first, so `load` can apply them again at the next start.
     */
    public void receive(String regCode, String signature) {

        // Store the registration code and signature in the preferences.
        Log.d("UnivApplication", "Setting registration code.");
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putString("Registration Code", regCode);
        prefEditor.putString("Signature", signature);
        prefEditor.apply();

        Log.d("UnivApplication", "Calling apply().");
        // `apply` sets `registrationCode` only if `Univ.parse` accepts the pair.
        apply(regCode, signature);

        // Runs after `apply`, so the download check sees the new registration state.
        IllustrationDownloads.downloads.updateIfAppropriate(this);
        Log.d("UnivApplication", "Returning from apply().");
    }

    /**
     * Goes through the static `application` instance to reach its preferences, then clears the
     * stored pair and the static code.
     */
    public void forget() {
        SharedPreferences.Editor prefEditor = application.sharedPreferences.edit();
        prefEditor.remove("Registration Code");
        prefEditor.remove("Signature");
        prefEditor.apply();
        registrationCode = null;
    }

    /**
     * A delegate whose methods all do nothing: `hasSubscriptions` is false, `subscriptions`
     * returns null and results are never handled.
     */
    private class NoSubscriptions implements Utilities.ActivityDelegate {
        public NoSubscriptions(String regCode) {}
        @Override public void onCreated(MainActivity mAct) {}
        @Override public void onResumed(MainActivity mAct) {}
        @Override public void onDestroyed(MainActivity mAct) {}
        @Override public boolean onActivityResult(int decimalRequestCode, int resultCode, Intent data) { return false; }
        @Override public Utilities.Subscriptions subscriptions(SubscriptionListener listener) { return null; }
        @Override public boolean hasSubscriptions() { return false; }
    }

    /**
     * The scheme prefix for the store URLs above is chosen by the `DEFAULT_USE_HTTPS` setting.
     */
    public static final String http__() {
        return ZensanexSettings.DEFAULT_USE_HTTPS ? "https://" : "http://";
    }

    /**
     * Returns false before `onCreate` has loaded the preferences and when the key has never been
     * set.
     */
    public boolean extraSubscriptionLoggingRequested() {
        return (sharedPreferences != null) && (sharedPreferences.getBoolean("Debug subscriptions", false));
    }
    public boolean soupLoggingRequested() {
        return (sharedPreferences != null) && (sharedPreferences.getBoolean("Debug soup", false));
    }

    /**
     * Returns false, so request results are not handled here.
     */
    @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public void requestAppReview(Activity activity) {}

    /**
     * Passed to `Univ.set` right after `Univ.init` in `onCreate`; subclasses may override it to
     * return another value.
     */
    @Override public int whichAppStoreForCalendar() { return 0; }
}
