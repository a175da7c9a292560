/*
 * Checks that the device id survives a backup and a new install. The test reads the id and backs
 * it up with MCBackupAgent into a recording output. It then deletes both stores that may hold the
 * id, replays the recorded entities into onRestore and expects the same id back. NativeFileBackup
 * stands in for the file helper's native parts. On backup it writes each whole file as one entity,
 * and on restore it writes each entity back to its file.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import de.welsatra.leitstellenspiel.v2.backup.MCBackupAgent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackupTest.NativeFileBackup.class)
public class BackupTest {

    /** The device's native file backup, which the host lacks: whole files out and back in. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class NativeFileBackup {
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                                                    ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
            // Files and keys are paired by index, so keys must be at least as long as files.
            // oldState and newState are not read, so every backup writes every file in full: a
            // header with the byte length, then the bytes.
            for (int i = 0; i < files.length; i++) {
                byte[] bytes = Files.readAllBytes(Paths.get(files[i]));
                data.writeEntityHeader(keys[i], bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        }

        @Implementation
        protected boolean writeFile(File file, BackupDataInputStream in) throws IOException {
            // The entity is read into an array of its declared size, which then replaces the
            // file's whole contents; true reports the file as written.
            byte[] bytes = new byte[in.size()];
            in.read(bytes);
            Files.write(file.toPath(), bytes);
            return true;
        }
    }

    private static ParcelFileDescriptor state() throws IOException {
        // Each call opens a fresh temporary file for reading and writing as a state descriptor;
        // nothing checks its contents.
        return ParcelFileDescriptor.open(File.createTempFile("state", null),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Test
    public void deviceIdComesBackOnANewInstall() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The manifest must name MCBackupAgent, or the system would never call the agent that this
        // test drives directly.
        assertEquals(MCBackupAgent.class.getName(), context.getApplicationInfo().backupAgentName);
        String deviceId = ServerUtilities.UUID(context);

        MCBackupAgent agent = BackupAgentController.of(new MCBackupAgent()).create().get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // A null old state is passed, as on a first backup.
        agent.onBackup(null, out, state());

        // A new install: neither copy of the old id is left.
        context.deleteSharedPreferences(ServerUtilities.DEVICE_ID_PREFS_KEY);
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        BackupDataInputBuilder backup = BackupDataInputBuilder.newBuilder();
        // The entities the shadow output recorded become the restore input in the same order, so
        // the agent reads back exactly what it wrote.
        for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities()) backup.addEntity(entity);
        // Version code 1 is passed as the app version of the backup.
        agent.onRestore(backup.build(), 1, state());

        assertEquals(deviceId, ServerUtilities.UUID(context));
    }
}
