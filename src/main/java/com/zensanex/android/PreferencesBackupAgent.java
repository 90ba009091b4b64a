package com.zensanex.android;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the app's default shared preferences, including the podcast check time.
 */
public class PreferencesBackupAgent extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "prefs";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        // Default preferences file name: the package name followed by "_preferences".
        String SHARED_PREFS = getPackageName()+"_preferences";
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, SHARED_PREFS);
        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
