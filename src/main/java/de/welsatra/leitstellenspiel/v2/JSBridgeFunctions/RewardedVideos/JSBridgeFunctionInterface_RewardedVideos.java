/*
 * Contract for bridge handlers that act on the rewarded-video fragment, each given that fragment
 * and the parsed event.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.RewardedVideos;

import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.ui.coins.RewardedVideoFragment;

public interface JSBridgeFunctionInterface_RewardedVideos {

    void function(final RewardedVideoFragment rewardedVideosFragment, final BridgeEvent event);
}
