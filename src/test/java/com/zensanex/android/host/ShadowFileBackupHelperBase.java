package com.zensanex.android.host;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Robolectric has no native file backup: each file is written whole, as one entity under its key,
 * and a restored entity's bytes are written whole to its file.
 */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {
    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
        // oldState and newState are ignored, so every file is written in full on each backup.
        // keys[i] names files[i].
        for (int i = 0; i < files.length; i++) {
            byte[] bytes = Files.readAllBytes(Paths.get(files[i]));
            data.writeEntityHeader(keys[i], bytes.length);
            data.writeEntityData(bytes, bytes.length);
        }
    }

    @Implementation
    protected boolean writeFile(File f, BackupDataInputStream in) {
        f.getParentFile().mkdirs();
        try {
            // in.size() is this entity's data size. A failed write gives false, not an exception.
            Files.write(f.toPath(), in.readNBytes(in.size()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
