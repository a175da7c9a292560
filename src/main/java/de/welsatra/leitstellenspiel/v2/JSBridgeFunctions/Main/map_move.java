/*
 * Stores the event's coordinates as mMapStartPosition, which loggedin later moves the map to. This
 * only happens while the map has no point mode set, and the map itself is not moved here.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class map_move implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        if(context.mLeitstellenMap.getMapPointMode() == null){
            context.mMapStartPosition = JsonUtils.GetLatLag(bridgeEvent.Params);
        }
    }
}
