/*
 * Asks IronSourceImpl to show a rewarded video using the user id, placement and environment from
 * the event, with the fragment passed as the callback target. Only an error result shows the
 * no-video-available message with its action. An already-started result or any other result is
 * left alone.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.RewardedVideos;

import de.welsatra.leitstellenspiel.v2.IronSourceImpl;
import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.ShowResult;
import de.welsatra.leitstellenspiel.v2.ui.coins.RewardedVideoFragment;

public class watch_video implements JSBridgeFunctionInterface_RewardedVideos {
    @Override
    public void function(final RewardedVideoFragment fragment, final BridgeEvent event) {
        // The fourth argument is always null here; the string values are passed exactly as
        // GetStringByKey returns them.
        ShowResult showResult = IronSourceImpl.showVideo(
                JsonUtils.GetStringByKey("iron_source_user_id", event.Params),
                JsonUtils.GetStringByKey("placement", event.Params),
                null,
                JsonUtils.GetStringByKey("environment", event.Params),
                fragment
        );

        if(showResult == ShowResult.alreadyStarted) {
            // nothing to do, a video is already playing
        } else if(showResult == ShowResult.error) {
            IronSourceImpl.showError(fragment.getContext(), R.string.Market_FreeCoins_NoVideoAvailable, R.string.MarketFreeCoins_NoVideoAvailableAction,fragment);
        }
    }
}
