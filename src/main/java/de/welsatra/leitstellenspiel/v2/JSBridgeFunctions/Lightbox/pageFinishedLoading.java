/*
 * Syncs rewarded-video state once the lightbox page has loaded. Below the daily limit, it reports
 * video readiness to the page and registers Main for later changes. At the limit, it unregisters.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Lightbox;

import de.welsatra.leitstellenspiel.v2.IronSourceImpl;
import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class pageFinishedLoading implements JSBridgeFunctionInterface_Lightbox {
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        // A missing key defaults to true, so the listener is cleared unless the page explicitly
        // sends false.
        boolean reachedDailyVideoLimit = JsonUtils.GetBooleanByKeyOrDefault("reached_daily_video_limit", bridgeEvent.Params, true);

        if(reachedDailyVideoLimit==false) {
            // With no lightbox open there is no page to update, so no listener is registered
            // either.
            if (context.mLightbox != null) {
                // The boolean is concatenated into the call, giving setVideosAvailability(true) or
                // setVideosAvailability(false).
                context.mLightbox.executeJs("setVideosAvailability(" + IronSourceImpl.hasRewardedVideo() + ")");
                IronSourceImpl.setLightboxAvailabilityListener(context);
            }
        }
        else{
            // clears availability listener
            IronSourceImpl.setLightboxAvailabilityListener(null);
        }
    }
}
