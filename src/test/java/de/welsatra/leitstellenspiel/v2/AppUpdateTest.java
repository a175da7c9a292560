/*
 * Checks the update offer two ways. One is a full launch where the server recommends 3.0.7 and the
 * update manager reports an update. The other calls MigrationHelper directly with a series of
 * recommended versions and counts the dialogs shown. The After method puts back the server's
 * recommendation of 3.0.6, clears the static recommendation and the manager's flag, so later tests
 * start from the same state.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import gameserver.GameServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class AppUpdateTest {

    @After
    public void ourVersionIsRecommendedAgain() throws Exception {
        AppHost.start().recommendedVersion = new int[]{3, 0, 6};
        EnabledFeatures.recommendedAppVersion = null;
        AppUpdateManager.setUpdateAvailable(false);
    }

    @Test
    public void aRecommendedVersionAboveOursOffersTheUpdate() throws Exception {
        GameServerStandIn server = AppHost.start();
        server.recommendedVersion = new int[]{3, 0, 7};
        AppUpdateManager.setUpdateAvailable(true);
        Activity main = AppHost.follow(AppHost.launchApp(), 8000);

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.NewVersionAvailable_TitleText), shadowOf(popup).getTitle().toString());
        // Pressing the positive button must start an immediate update, which is read from the
        // update manager after a 300 ms settle.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
        assertEquals(AppUpdateType.IMMEDIATE, AppUpdateManager.getStartedUpdateType());
    }

    @Test
    public void thePopupComesOncePerRecommendedVersionAboveOurs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[][] versions = {{3, 0, 6}, {2, 9, 9}, {3, 0, 5}, {3, 0, 10}, {3, 0, 10}, {3, 1, 0}, {4, 0, 0}};
        // A running total of shown dialogs: 3.0.6, 2.9.9 and 3.0.5 show none. 3.0.10 shows one the
        // first time but not when repeated. 3.1.0 and 4.0.0 each add one. So 10 in the last part
        // must count as above 6.
        int[] shownAfter = {0, 0, 0, 1, 1, 2, 3};
        for (int i = 0; i < versions.length; i++) {
            EnabledFeatures.recommendedAppVersion = new AppVersion(versions[i][0], versions[i][1], versions[i][2]);
            MigrationHelper.Companion.showMigrationPopupIfNeeded(activity);
            // The version's text is the failure message, so a wrong count names the step that gave
            // it.
            assertEquals(EnabledFeatures.recommendedAppVersion.toString(), shownAfter[i], ShadowDialog.getShownDialogs().size());
        }
    }
}
