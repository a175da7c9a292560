/*
 * Starts a rewarded video using the user id, placement, mission id and environment taken from the
 * event. If the start fails, it shows a no-video-available message with an action text.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Lightbox;

import de.welsatra.leitstellenspiel.v2.IronSourceImpl;
import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.ShowResult;

public class watch_video implements JSBridgeFunctionInterface_Lightbox
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        ShowResult result = IronSourceImpl.showVideo(
                JsonUtils.GetStringByKey("iron_source_user_id", bridgeEvent.Params),
                JsonUtils.GetStringByKey("placement", bridgeEvent.Params),
                JsonUtils.GetStringByKey("mission_id", bridgeEvent.Params),
                JsonUtils.GetStringByKey("environment", bridgeEvent.Params),
                context);

        // alreadyStarted means a video is already running, so nothing more happens. Any result
        // other than alreadyStarted or error also falls through silently.
        if(result == ShowResult.alreadyStarted)
            return;
        else if(result == ShowResult.error)
            IronSourceImpl.showError(context, R.string.Market_FreeCoins_NoVideoAvailable, R.string.MarketFreeCoins_NoVideoAvailableAction, context);
    }
}
