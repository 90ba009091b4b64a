/*
 * Reads the device contacts on a background thread. It finds the source IDs of contact groups
 * titled "RIP", collects the raw contact IDs of data rows whose group-membership source ID
 * matches, and logs them. start spawns a thread named "Contacts" that runs runInThread, which
 * calls groupIDs once and then processGroupID for each ID found, all into one shared list. Without
 * the READ_CONTACTS permission groupIDs returns an empty list, so nothing else is queried.
 */
package com.zensanex.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.ListIterator;

class ContactsExperiment {

    private final MainActivity activity;
    CursorLoader cursorLoader;

    public static void logDebug(String message) {
        Log.d(logTag, message);
    }

    public static void logInfo(String message) {
        Log.i(logTag, message);
    }

    public static void logError(String message) {
        Log.e(logTag, message);
    }

    public static void logWarning(String message) {
        Log.w(logTag, message);
    }

    public static void logVerbose(String message) {
        Log.v(logTag, message);
    }

    public static final String logTag = "Contacts";

    /**
     * Checked on every call, so a permission granted or revoked at runtime takes effect on the
     * next query.
     */
    public boolean hasPermission() {
        int readContacts = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
        return (readContacts == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns an empty list when permission is missing or the query yields no cursor.
     * loadInBackground runs the query synchronously and blocks the calling thread, which is why
     * this is reached from the worker thread.
     */
    ArrayList<String> groupIDs() {
        String inList = "RIP";
        Uri uri = ContactsContract.Groups.CONTENT_URI;
        String selection = ContactsContract.Groups.TITLE + "=?";
        String[] selectionArgs = { inList } ;
        ArrayList<String> sourceIDs = new ArrayList<>(1);

        if (!hasPermission()) {
            return sourceIDs;
        }

        CursorLoader cursorLoader = new CursorLoader(activity, uri, new String[]{ContactsContract.Groups.SOURCE_ID}, selection, selectionArgs, null);
        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor == null) {
            return sourceIDs;
        }

        // getColumnIndex returns -1 if the column is absent; then no rows are read, but the cursor
        // is still closed.
        int index = cursor.getColumnIndex(ContactsContract.Groups.SOURCE_ID);
        logError("Index = " + index);
        if (index >= 0) {
            for (boolean moveStatus = cursor.moveToFirst(); moveStatus; moveStatus = cursor.moveToNext()) {
                String content = cursor.getString(index);
                if (content != null) {
                    sourceIDs.add(content);
                }
            }
        }
        cursor.close();

        return sourceIDs;
    }

    /**
     * Appends to the caller's list, so IDs from all groups accumulate there, and a raw contact
     * found through several groups appears once per group.
     */
    void processGroupID(ArrayList<String> rawContactIDs, String desiredSourceID) {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String selection = ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID + "=?";
        String[] selectionArgs = { desiredSourceID } ;

        CursorLoader cursorLoader = new CursorLoader(activity, uri, new String[] {ContactsContract.Data.RAW_CONTACT_ID}, selection, selectionArgs, null);
        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor == null) {
            return;
        }
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
        for (boolean moveStatus = cursor.moveToFirst(); moveStatus; moveStatus = cursor.moveToNext()) {
            String rawContactID = cursor.getString(index);
            if (rawContactID != null) {
                rawContactIDs.add(rawContactID);
            }
        }
        cursor.close();
    }

    /**
     * The activity supplies both the permission check and the context for every CursorLoader.
     */
    ContactsExperiment(MainActivity activity) {
        this.activity = activity;
    }

    public void start() {

        Uri AUTHORITY_URI = ContactsContract.AUTHORITY_URI;
        Uri uri = ContactsContract.Data.CONTENT_URI;

        logError("Uri = " + ContactsContract.Groups.CONTENT_URI.toString());

        String inList = "RIP";
        Uri queryUri = ContactsContract.Groups.CONTENT_URI;
        String queryStatement = ContactsContract.Groups.TITLE + "=?";
        String[] selectionArgs = { inList } ;
        cursorLoader = new CursorLoader(activity, queryUri, null, queryStatement, selectionArgs, null);

        Thread experimentThread = new Thread(new Runnable() {
            public void run() {
                runInThread();
            }
        },"Contacts");
        experimentThread.start();
    }

    private void runInThread() {
        // Creating a CursorLoader creates a content observer backed by a Handler, which needs a
        // Looper on the current thread. Looper.prepare supplies one on this fresh thread, and the
        // loop itself is never run.
        Looper.prepare();
        ArrayList<String> rawContactIDs = new ArrayList<>();

        ArrayList<String> sourceIDs = groupIDs();
        ListIterator<String> iter1 = sourceIDs.listIterator();
        while (iter1.hasNext()) {
            String source = iter1.next();
            logDebug(source);
            processGroupID(rawContactIDs, source);
        }

        // Raw contact IDs are logged in the order they were collected, group by group.
        ListIterator<String> iter = rawContactIDs.listIterator();
        while (iter.hasNext()) {
            String content = iter.next();
            logInfo(content);
        }
    }
}
