/*
 * Once the rewarded-video page has loaded, tells its content page whether a video is ready and
 * registers the fragment for availability changes. When the daily limit is reached, it clears that
 * listener instead.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.RewardedVideos;

import de.welsatra.leitstellenspiel.v2.IronSourceImpl;
import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.ui.coins.RewardedVideoFragment;

public class pageFinishedLoading implements JSBridgeFunctionInterface_RewardedVideos {
    @Override
    public void function(final RewardedVideoFragment fragment, final BridgeEvent event) {
        // A missing flag defaults to true, so an event without the key removes the listener.
        if(!JsonUtils.GetBooleanByKeyOrDefault("reached_daily_video_limit",event.Params, true)) {
            // With no content fragment, nothing is reported or registered, and any earlier
            // listener is left as it was.
            if(fragment.contentFragment != null) {
                fragment.contentFragment.executeJs("setVideosAvailability(" + IronSourceImpl.hasRewardedVideo() + ")");
                IronSourceImpl.setRewardedVideoAvailabilityListener(fragment);
            }
        } else {
            IronSourceImpl.setRewardedVideoAvailabilityListener(null);
        }
    }
}
