/*
 * Hands the whole params object to mLeitstellenMap.addAllianceEventSize, with no parsing or checks
 * done here.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class alliance_event_size_add implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        context.mLeitstellenMap.addAllianceEventSize(bridgeEvent.Params);
    }
}
