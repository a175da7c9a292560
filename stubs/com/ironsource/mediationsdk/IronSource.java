// Stand-in for the IronSource ads SDK (needs its ad servers): a test or the start driver sets video availability; a show reports opened, rewarded, closed.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

public class IronSource {
    public enum AD_UNIT {
        REWARDED_VIDEO
    }

    private static final String TAG = "IronSource";

    private static String appKey;
    private static RewardedVideoListener rewardedVideoListener;
    private static boolean videoAvailable;
    private static final Map<String, String> serverParameters = new HashMap<>();

    /**
     * Unlike the IronSource SDK, init loads no ads here; a video becomes available only through
     * setVideoAvailableForTest.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        IronSource.appKey = appKey;
        Log.i(TAG, "init with app key " + appKey);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
        if (videoAvailable)
            listener.onRewardedVideoAvailabilityChanged(true);
    }

    /** Test/driver hook: a video has loaded (true) or none is left (false); tells the listener. */
    public static void setVideoAvailableForTest(boolean available) {
        videoAvailable = available;
        if (rewardedVideoListener != null)
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(available);
    }

    public static void clearRewardedVideoServerParameters() {
        serverParameters.clear();
    }

    public static void setRewardedVideoServerParameters(Map<String, String> parameters) {
        serverParameters.putAll(parameters);
    }

    public static void showRewardedVideo() {
        showRewardedVideo("DefaultRewardedVideo");
    }

    public static void showRewardedVideo(String placementName) {
        Log.i(TAG, "show " + placementName + " " + serverParameters + " available=" + videoAvailable);
        if (!videoAvailable) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
            return;
        }
        Placement placement = new Placement(placementName);
        // Where the IronSource SDK plays a video and reports as it goes, this calls opened,
        // rewarded and closed in a row before returning, and never calls started, ended or
        // clicked.
        rewardedVideoListener.onRewardedVideoAdOpened();
        rewardedVideoListener.onRewardedVideoAdRewarded(placement);
        rewardedVideoListener.onRewardedVideoAdClosed();
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
