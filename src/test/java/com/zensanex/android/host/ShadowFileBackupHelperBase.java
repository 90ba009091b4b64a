package com.zensanex.android.host;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Robolectric has no native file backup: each file is written whole, as one entity under its key. */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {
    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
        for (int i = 0; i < files.length; i++) {
            byte[] bytes = Files.readAllBytes(Paths.get(files[i]));
            data.writeEntityHeader(keys[i], bytes.length);
            data.writeEntityData(bytes, bytes.length);
        }
    }
}
