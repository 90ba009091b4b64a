package com.zensanex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reports local state back to the server.
 *
 * We only report back via HTTPURLconnection, and only when the state has changed.
 */
class Upstate {
    private static final String SHARED_PREFERENCES_NAME = "upstate";

    static final private String PREF_NEXT_RETRY = "retry";
    static final private String PREF_HASHCODE = "hash";
    static final private String PREF_HASHCODE_NEXT = "nextHash";

    private static final long WAIT_AFTER_NETWORK_ERROR = 24*60*60*1000L; // 24 hours
    private static final long WAIT_AFTER_SERVER_ERROR_MESSAGE = 7*24*60*60*1000L; // 7 days


    private static Upstate upstate;
    public static State state;
    /**
     * Context, used to detect the Google Play Store.
     */
    Context context;

    /**
     * Shared preferences used.  Used to save state across invocations.
     */
    private SharedPreferences prefs, sharedPreferences;
    private SharedPreferences.Editor editor;

    public static void setup(Context c) {
        upstate = new Upstate();
        upstate.innerSetup(c);
    }

    public void innerSetup(Context c) {
        prefs = c.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        context = c;
        editor = prefs.edit();

        // look for standard preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);

        // State is loaded before the first upload check. Without it, perhapsUploadMyState returns
        // straight away.
        state = new State();
        state.loadFromPreferences();

        perhapsUploadState();
    }

    /**
     * If state needs to be uploaded, upload it in a background thread.
     * This is fast when called -- if no upload is required/appropriate, it returns immediately.
     * Also only uploads current state once, plus again if state changes.
     */
    public synchronized static void perhapsUploadState() {
        // Does nothing until setup() has run.
        if (upstate == null) return;
        upstate.perhapsUploadMyState();
    }

    /**
     * Upload state in background thread, if it changed since the last successful upload.
     */
    private void perhapsUploadMyState() {
        if (state == null) return;
        // If this state has already been uploaded successfully, return.
        final State world = state.copy();
        final int newHash = world.hashCode();
        // A stored hash equal to this state's hash means this exact state was already accepted
        // with a 200 response, so nothing is sent. The comparison uses the hash, not the text, so
        // two different states with equal hashes count as already uploaded.
        if (newHash == getInt(PREF_HASHCODE, 0)) return;
        // PREF_HASHCODE_NEXT holds the hash of the latest state tried. A new hash clears any
        // pending retry delay, so a changed state is sent at once even if an earlier state is
        // still waiting out its backoff.
        if (newHash != getInt(PREF_HASHCODE_NEXT, 0)) {
            // Report new hash immediately.
            editor.putInt(PREF_HASHCODE_NEXT, newHash);
            editor.remove(PREF_NEXT_RETRY);
            editor.apply();
        } else {
            // Same state as the last attempt.
            // Try again only if the earliest retry time has passed.
            long earliestRetry = prefs.getLong(PREF_NEXT_RETRY, 0);
            // A missing retry time reads as 0, which is always in the past, so the first attempt
            // for a known state goes ahead.
            if (System.currentTimeMillis() < earliestRetry) return;
        }

        // spin off a lower-priority thread for all this
        Runnable r = new Runnable() {
            @Override
            public void run() {
                perhapsUpload(world, newHash);
            }
        };
        Thread t = new Thread(r);
        // The upload thread runs one priority step below the caller.
        t.setPriority(Thread.currentThread().getPriority() - 1);
        t.start();
    }

    /**
     * Runs in the background thread.
     */
    private void perhapsUpload(State world, int newHash) {
        tryUpload(world, newHash);
    }


    // Shared preference key names
    private static final String PREF_IAP_ = "iap-";
    private static final String PREF_JVALUE = "jValue";
    private static final String PREF_UNIQUEID = "unique";
    private static final String PREF_SIGNED_DATA = "dat";
    private static final String PREF_SIGNATURE = "sig";
    private static final String PREF_ZENSANEX_VERSION = "univ";

    /**
     * Stores local state.
     * Updates preferences when changing values.
     */
    public class State {
        String jValue, uniqueID, signedData, signature, zensanexVersion;
        String iap[] = new String[2];

        /**
         * Read ourselves from preferences.
         */
        public void loadFromPreferences() {
            // This version is fixed in code, not read from preferences. It feeds both the hash and
            // the "univ" URL parameter.
            zensanexVersion = "2.208";

            jValue = getString(PREF_JVALUE,"");
            uniqueID = getString(PREF_UNIQUEID,"");
            iap[0] = getString(PREF_IAP_ + "0", "");
            iap[1] = getString(PREF_IAP_ + "1", "");
            signedData = getString(PREF_SIGNED_DATA,"");
            signature = getString(PREF_SIGNATURE,"");
        }

        /**
         *
         * @return true, if we should try to acquire signed data.
         */
        public boolean needsJ() {
            // Signed data is wanted when either the jValue or the signed data is empty.
            if (jValue.isEmpty()) return true;
            if (signedData.isEmpty()) return true;
            return false;
        }

        /**
         * When setting J, only change the value if something changed.
         */
        synchronized public void setJ(String newValue) {
            // Unchanged values cause no preference write.
            if (jValue.equals(newValue)) return;
            jValue = newValue;
            editor.putString(PREF_JVALUE, jValue);
            editor.apply();
        }

        synchronized public void setUniqueID(String id) {
            if (uniqueID.equals(id)) return;
            uniqueID = id;
            editor.putString(PREF_UNIQUEID, id);
            editor.apply();
        }

        /**
         * When setting signed data, only change values if something changed.
         */
        synchronized public void set(String newSignData, String newSignature) {
            if (signedData.equals(newSignData) && signature.equals(newSignature)) return;
            signedData = newSignData;
            signature = newSignature;
            editor.putString(PREF_SIGNED_DATA, signedData);
            editor.putString(PREF_SIGNATURE, signature);
            editor.apply();
        }

        /**
         * Return the string representation to report back to the server.
         */
        synchronized public String stringForServer() {
            StringBuilder result = new StringBuilder();
            // The first line is always jValue, a space, then uniqueID, even when both are empty.
            result.append(jValue).append(" ").append(uniqueID);
            // The POD block is left out only when both signedData and signature are empty.
            if (!(signedData.isEmpty() && signature.isEmpty())) {
                result.append("\nPOD ").append(signedData).append("\n").append(signature);
            }
            if (!iap[0].isEmpty()) result.append('\n').append(iap[0]);
            if (!iap[1].isEmpty()) result.append('\n').append(iap[1]);
            return result.toString();
        }

        /**
         * Hashcode used to identify state, used to tell whether upload is required or not.
         */
        @Override
        synchronized public int hashCode() {
            // The version string is part of the hash, so a new app version counts as a changed
            // state and triggers one upload. Each field is folded in with the factor 37, so field
            // order matters. Swapping signedData and signature, for example, usually gives a
            // different hash.
            int h = zensanexVersion.hashCode();
            h = (37 * h) + jValue.hashCode();
            h = (37 * h) + signedData.hashCode();
            h = (37 * h) + signature.hashCode();
            h = (37 * h) + uniqueID.hashCode();
            h = (37 * h) + iap[0].hashCode();
            h = (37 * h) + iap[1].hashCode();
            return h;
        }

        synchronized public State copy() {
            State copy = new State();
            copy.zensanexVersion = zensanexVersion;
            copy.jValue = jValue;
            copy.signedData = signedData;
            copy.signature = signature;
            copy.uniqueID = uniqueID;
            copy.iap[0] = iap[0];
            copy.iap[1] = iap[1];
            return copy;
        }

        synchronized public void setIAP(boolean recoverOldVersionOfApp, Packet packet) {
            // Stores the packet's text form. Any change to the packet's entries therefore changes
            // the hash and causes a new upload.
            setIAP(recoverOldVersionOfApp ? 1 : 0, packet.toString());
        }

        /**
         * i is 0 for the current app and 1 when recovering an old version. Each slot is saved
         * under its own key, "iap-0" or "iap-1".
         */
        private void setIAP(int i, String pValue) {
            if (iap[i].equals(pValue)) return;

            iap[i] = pValue;
            editor.putString(PREF_IAP_ + i, pValue);
            editor.apply();
        }

    }

    /**
     * Sorted set of keyed entries, reported one per line as part of the state.
     * Each entry is identified by a key (string) and a value.
     */
    public static class Packet {
        TreeMap<String,String> map = new TreeMap<String, String>();

        void add(String name, String marker, String code) {
            if (marker == null) marker = "";
            if (code == null) code = "";
            String value = marker + " " + code;
            // A repeated name replaces the earlier value. A null marker or code becomes empty, so
            // add("x", null, null) stores "x" with the value " ".
            map.put(name,value);
        }

        @Override
        public String toString() {
            boolean first = true;
            StringBuilder s = new StringBuilder();
            // Entries are written in TreeMap key order, one per line with no trailing newline.
            // This gives the same text for the same entries whatever order they were added in.
            for (Map.Entry<String,String> kv : map.entrySet()) {
                if (first) first = false;
                else s.append('\n');
                s.append(kv.getKey()).append(' ').append(kv.getValue());
            }
            return s.toString();
        }

    }


    /**
     * Suffix for the view mode stored in preferences: "-w", "-s" or "-p", or empty if unknown.
     */
    private String viewModeFromPreferences() {
        // Only 1, 0 and -1 give a suffix. Any other value adds nothing to the URL.
        switch (ZensanexState.viewModeFromPreferences(sharedPreferences)) {
            case ZensanexState.VIEWMODE_PAGE: return "-p";
            case ZensanexState.VIEWMODE_SCROLL: return "-s";
            case ZensanexState.VIEWMODE_WEB: return "-w";
            default: return "";
        }
    }
    /**
     * @return true if the Google Play Store app appears to be installed.
     */
    private boolean PlayStoreAccessible() {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) return false;
            PackageInfo pi = pm.getPackageInfo("com.android.vending", 0);
            return (pi != null);
        } catch (Exception e) { }
        return false;
    }

    private String AmazonStateSuffix() {
        return "";
    }

    /**
     * This is called in a new thread, and will actually attempt to do the reporting.
     */
    private void tryUpload(State world, int newHash) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://status.example/androidstate.txt");
        // Example: Android release 13 with SDK level 33 gives "system=ab13+33".
        sb.append("?system=ab").append(Build.VERSION.RELEASE)
                .append("+"+Build.VERSION.SDK_INT)
                .append(AmazonStateSuffix());
        // "C" or "U" follows "A" depending on how the app was built, then the version, e.g.
        // "univ=AC2.208".
        sb.append("&univ=A")
                .append(UnivApplication.BUILT_AS_CALENDAR ? "C" : "U")
                .append(world.zensanexVersion);
        sb.append(viewModeFromPreferences());
        String urlString = sb.toString();
        logDebug("Starting " + urlString);
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            logDebug("Invalid URL.");
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // An ID of 0 means none is known yet. The header is sent only for a nonzero ID.
            int id = getUniqueID();
            if (id != 0) {
                conn.setRequestProperty("X-Debug-Log-ID", "" + id);
            }

            conn.setUseCaches(false);
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // transmit
            OutputStream os = conn.getOutputStream();
            BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            osw.write(world.stringForServer());
            osw.flush();
            osw.close();
            os.close();

            conn.connect();

            int response = conn.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                logDebug("HTTP response: " + response);
                // Any status other than 200 delays the next attempt for this same state by 7 days.
                // PREF_HASHCODE is left alone, so the state still counts as not uploaded.
                long earliestRetry = System.currentTimeMillis() + WAIT_AFTER_SERVER_ERROR_MESSAGE;
                editor.putLong(PREF_NEXT_RETRY, earliestRetry);
                editor.apply();
            } else {
                // The server's X-Debug-Log-ID is stored only when none was sent with the request,
                // so an existing ID is never overwritten.
                if (id == 0) {
                    setUniqueIDFrom(conn.getHeaderField("X-Debug-Log-ID"));
                }
                // Only here is the state marked as uploaded. Its hash is the one computed before
                // the thread started, not the hash of the current state.
                editor.putInt(PREF_HASHCODE, newHash);
                editor.apply();
            }
        } catch (IOException e) {
            logDebug(e.getMessage());
            // Connection and I/O failures back off for a shorter time, 24 hours, than a server
            // reply that is not 200.
            long earliestRetry = System.currentTimeMillis() + WAIT_AFTER_NETWORK_ERROR;
            editor.putLong(PREF_NEXT_RETRY, earliestRetry);
            editor.apply();
        }
    }

    private int getUniqueID() {
        return ZensanexState.state.getUniqueID();
    }

    private void setUniqueIDFrom(String id) {
        // A missing header or one that is not an integer leaves the stored ID unchanged.
        if (id == null) return;
        int uid;
        try {
            uid = Integer.parseInt(id);
        } catch (Exception e) {
            return;
        }

        ZensanexState.state.setUniqueID(uid);
    }

    private static void logDebug(String s) {
        android.util.Log.d("Upstate",s);
    }
    private static void logError(String s) {
        android.util.Log.e("Upstate",s);
    }
    private static void logWarning(String s) {
        android.util.Log.w("Upstate",s);
    }
    private static void logInfo(String s) {
        android.util.Log.i("Upstate",s);
    }
    private static void logVerbose(String s) {
        android.util.Log.v("Upstate",s);
    }

    /**
     * Shortcut for getting an int from shared preferences.
     */
    int getInt(String key, int defValue) {
        // A stored value of the wrong type, or any read failure, falls back to the default.
        int result;
        try {
            result = prefs.getInt(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
        return result;
    }

    long getLong(String key, int defValue) {
        long result;
        try {
            result = prefs.getLong(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
        return result;
    }

    String getString(String key, String def) {
        String result;
        try {
            result = prefs.getString(key, def);
        } catch (Exception e) {
            return def;
        }
        return result;
    }

}
