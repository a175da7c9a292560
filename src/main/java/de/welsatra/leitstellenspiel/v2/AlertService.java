/*
 * Shows modal dialogs on a given Activity: a rating sequence of chained yes/no questions, and a
 * prompt that starts an in-app update. In the rating sequence, a yes to the first question asks
 * whether to rate. A yes there asks ServerTracker to take the session out of the rate loop and
 * opens the market page from its completion callback. A no to the first question asks instead
 * about feedback and, on yes, opens a Helpshift conversation. The update prompt queries the Play
 * update manager only after the user accepts, and starts an immediate flow only when one is
 * available and allowed.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.helpshift.Helpshift;

import de.welsatra.leitstellenspiel.v2.SDKs.HelpShiftImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.ServerTracker;

public class AlertService {
    /**
     * Passed to startUpdateFlowForResult, so the activity gets the flow's outcome in
     * onActivityResult under this code; it must not clash with the activity's other request codes.
     */
    private static final int IMMEDIATE_UPDATE_REQUEST_CODE = 700;

    /**
     * Private so the class is used only through its static methods.
     */
    private AlertService() {

    }

    /**
     * Returns without showing anything when the activity is missing or the session id is null or
     * empty, because the rate-loop call needs the id. Every later dialog is built on this same
     * activity, so it must still be showing when a button is tapped.
     */
    public static void startRatingSequence(Activity activity, String sessionId) {
        if (activity == null || sessionId == null || sessionId.isEmpty()) return;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.likeGameQuestionPopup)
                .setPositiveButton(
                        R.string.Yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Second step after a yes: built inside the first dialog's click
                                // handler, so it opens as the first dialog closes.
                                new AlertDialog.Builder(activity)
                                        .setMessage(R.string.rateGameQuestionPopup)
                                        .setPositiveButton(
                                                R.string.Yes,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The market page opens only inside the completion
                                                        // handler, so it waits for ServerTracker to call
                                                        // handle; if handle is never called, the market page
                                                        // never opens.
                                                        ServerTracker.removeFromRateLoop(activity, sessionId, new CompletionHandler() {
                                                            @Override
                                                            public void handle() {
                                                                MarketService.openMarketPage(activity);
                                                            }
                                                        });
                                                    }
                                                }
                                        )
                                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                            // Declining to rate only closes the dialog.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();
                            }
                        }
                )
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A no to the first question leads to the feedback question instead of the
                        // rating question.
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.giveFeedbackGameQuestionPopup)
                                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens a support conversation using the shared
                                        // configuration from HelpShiftImpl.
                                        Helpshift.showConversation(activity, HelpShiftImpl.genericApiConfig());
                                    }
                                })
                                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                }).show();

    }

    /**
     * Nothing is queried from Play until the positive button is tapped. act is captured and used
     * again when the asynchronous update info arrives.
     */
    public static void showMigrationPopup(Activity  act) {
        new AlertDialog.Builder(act)
                .setTitle(R.string.NewVersionAvailable_TitleText)
                .setMessage(R.string.NewVersionAvailable_BodyText)
                .setPositiveButton(R.string.NewVersionAvailable_ActionUpdateText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(act);

                        // getAppUpdateInfo is asynchronous, and only a success listener is
                        // registered, so a failed query leads to nothing further.
                        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                            // The flow starts only when an update is available and the immediate
                            // type is allowed; in any other case the tap has no further effect.
                            if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE){
                                if(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
                                    try {
                                        // Starts the full-screen immediate flow on act, and its
                                        // result comes back tagged with
                                        // IMMEDIATE_UPDATE_REQUEST_CODE.
                                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, act, IMMEDIATE_UPDATE_REQUEST_CODE);
                                    } catch (IntentSender.SendIntentException ignored) {
                                    }
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.NewVersionAvailable_ActionCancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }
}
