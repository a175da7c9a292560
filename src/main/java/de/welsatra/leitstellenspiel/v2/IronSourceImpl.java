/*
 * Wraps the IronSource rewarded-video SDK behind static helpers, so all state here is shared
 * across the whole process. init must run first, because it registers the one SDK listener. That
 * listener posts each callback that changes state to MainApplication's handler, so the cached
 * availability and the delegate slot are only touched there. Availability is cached and passed on
 * to up to two weakly held listeners, one for rewarded video and one for the lightbox. showVideo
 * claims a single delegate slot, and that slot is freed again when the ad closes, when it fails to
 * show, or when the show is refused.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class IronSourceImpl {
    /**
     * Callback for availability changes; it runs on the handler thread because every availability
     * callback is posted there.
     */
    public interface RewardedVideoAvailabilityListener {
        void videoChangedAvailability(boolean hasVideo);
    }

    /**
     * Weak references let a registered screen be collected without first unregistering itself; a
     * cleared reference returns null from get() and is then skipped.
     */
    private static WeakReference<RewardedVideoAvailabilityListener> rewardedVideoAvailabilityListener = new WeakReference<>(null);
    private static WeakReference<RewardedVideoAvailabilityListener> lightboxAvailabilityListener = new WeakReference<>(null);
    /**
     * Last availability the SDK reported; it stays false until the first availability callback
     * arrives.
     */
    private static boolean hasRewardedVideo;
    private static RewardedVideoListener listener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAdOpened() {
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // Clearing the delegate on close reopens the slot, so the next showVideo call can pass
            // checkDelegateAndAssign.
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    setRewardedVideoDelegate(null);
                }
            });
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean hasVideo) {
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The cache is updated before any listener is notified, so a listener that
                    // calls hasRewardedVideo() already sees the new value.
                    hasRewardedVideo = hasVideo;
                    RewardedVideoAvailabilityListener listener = rewardedVideoAvailabilityListener.get();
                    if (listener != null)
                        listener.videoChangedAvailability(hasVideo);

                    listener = lightboxAvailabilityListener.get();
                    if (listener != null)
                        listener.videoChangedAvailability(hasVideo);
                }
            });
        }

        @Override
        public void onRewardedVideoAdStarted() {
        }

        @Override
        public void onRewardedVideoAdEnded() {
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // Only the toast is shown here; the delegate is released later, by the close callback.
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    toastSuccess();
                }
            });
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            MainApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The current delegate is told first, and only then is the slot cleared for
                    // the next attempt.
                    delegate.onRewardedVideoAdShowFailed(ironSourceError);
                    setRewardedVideoDelegate(null);
                }
            });
        }
    };

    public static void init(Activity activity) {
        // Only the rewarded video unit is initialised, and the shared listener is registered right
        // after that.
        IronSource.init(activity, activity.getResources().getString(R.string.is_app_key), IronSource.AD_UNIT.REWARDED_VIDEO);
        IronSource.setRewardedVideoListener(listener);
    }

    public static void setLightboxAvailabilityListener(RewardedVideoAvailabilityListener availabilityListener) {
        // Each setter holds one listener at a time and replaces the previous one; null stores an
        // empty reference rather than a null field, so get() can always be called.
        if (availabilityListener == null)
            lightboxAvailabilityListener = new WeakReference<>(null);
        else
            lightboxAvailabilityListener = new WeakReference<>(availabilityListener);
    }

    public static void setRewardedVideoAvailabilityListener(RewardedVideoAvailabilityListener availabilityListener) {
        if (availabilityListener == null)
            rewardedVideoAvailabilityListener = new WeakReference<>(null);
        else
            rewardedVideoAvailabilityListener = new WeakReference<>(availabilityListener);
    }

    /**
     * Returns alreadyStarted without touching the SDK while another delegate holds the slot. On
     * error, a null userId or no available video, the newly claimed slot is released. ok only
     * means the show request was issued. Example: missionId "7" with null vehicleTags sends
     * user_id and mission_id but no environment.
     */
    public static ShowResult showVideo(String userId, String placement, String missionId, String vehicleTags, RewardedVideoDelegate delegate) {
        // already showing ??
        if (!checkDelegateAndAssign(delegate))
            return ShowResult.alreadyStarted;

        // The slot claimed just above is released here, so a refused attempt does not block later
        // calls.
        if (userId == null || !hasRewardedVideo()) {
            setRewardedVideoDelegate(null);
            return ShowResult.error;
        }

        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        if (missionId != null)
            params.put("mission_id", missionId);

        if (vehicleTags != null)
            params.put("environment", vehicleTags);

        // Cleared first so that the parameters for this show come only from this call's map.
        IronSource.clearRewardedVideoServerParameters();
        IronSource.setRewardedVideoServerParameters(params);

        // A null placement uses the SDK's default placement.
        if (placement == null)
            IronSource.showRewardedVideo();
        else
            IronSource.showRewardedVideo(placement);

        return ShowResult.ok;
    }

    /**
     * Single slot for the caller awaiting the current video; it is non-null from a successful
     * claim until close, show failure or a refused show.
     */
    private static RewardedVideoDelegate delegate;

    public static void setRewardedVideoDelegate(RewardedVideoDelegate delegate) {
        IronSourceImpl.delegate = delegate;
    }

    public static boolean hasRewardedVideoDelegate() {
        return delegate != null;
    }

    /**
     * Check-then-set claim: it returns true and stores the delegate only when the slot was empty.
     */
    public static boolean checkDelegateAndAssign(RewardedVideoDelegate delegate) {
        if (!hasRewardedVideoDelegate()) {
            setRewardedVideoDelegate(delegate);
            return true;
        }

        return false;
    }

    public static boolean hasRewardedVideo() {
        return hasRewardedVideo;
    }

    /**
     * The IronSource SDK is given the activity pause and resume events through onPause and
     * onResume below.
     */
    public static void onPause(Activity activity) {
        IronSource.onPause(activity);
    }

    public static void onResume(Activity activity) {
        IronSource.onResume(activity);
    }

    public static void toastSuccess() {
        // Uses the application context, so the toast can still appear once the showing activity is
        // gone.
        Toast.makeText(MainApplication.getAppContext(), R.string.Market_FreeCoins_ToastSuccess, Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog cannot be cancelled, so it goes away only through its button, which then triggers
     * the dismiss listener. A null context shows nothing and the listener is never called.
     */
    public static void showError(final Context context, int resourceTitle, int buttonLabelRes, DialogInterface.OnDismissListener listener) {
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_error_title)
                    .setMessage(resourceTitle)
                    .setPositiveButton(buttonLabelRes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(listener)
                    .setIcon(R.drawable.ic_alert_colored)
                    .setCancelable(false)
                    .show();
        }
    }

    public static void showGeneralError(final Context context, DialogInterface.OnDismissListener listener) {
        // Uses the fixed free-coins error message and action label.
        showError(context, R.string.Market_FreeCoins_Error, R.string.Market_FreeCoins_ErrorAction, listener);
    }
}
