/*
 * Registers one SharedPreferences backup helper with Android's backup framework so that the
 * preferences file named device_id_key is saved and restored. onBackup and onRestore only pass
 * through to BackupAgentHelper, which dispatches to the registered helper.
 */
package de.welsatra.leitstellenspiel.v2.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Handles backing up the app settings
 */
public class MCBackupAgent extends BackupAgentHelper {
    /**
     * Backup used preferences
     */
    static final String PREFS_BACKUP_KEY = "mc_backup_prefs";

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper =
                new SharedPreferencesBackupHelper(this,
                        "device_id_key");

        // The helper's data is stored under this key, so renaming it stops earlier backups from
        // being restored into this helper.
        addHelper(PREFS_BACKUP_KEY, helper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
    }
}
