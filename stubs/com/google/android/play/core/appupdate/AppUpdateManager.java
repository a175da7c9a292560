// Stand-in for Play in-app updates (needs the Play Store): no update, unless a test says there is
// one with setUpdateAvailable(true); a started flow is only recorded.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    private static boolean updateAvailable;
    // the update type of the last started flow, -1 for none
    private static int startedUpdateType = -1;

    public static void setUpdateAvailable(boolean available) {
        updateAvailable = available;
    }

    public static int getStartedUpdateType() {
        return startedUpdateType;
    }

    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(new AppUpdateInfo(updateAvailable
                ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
                                            int requestCode) throws IntentSender.SendIntentException {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) return false;
        startedUpdateType = appUpdateType;
        return true;
    }
}
