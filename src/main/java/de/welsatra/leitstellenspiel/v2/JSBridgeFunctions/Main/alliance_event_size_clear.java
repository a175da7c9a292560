/*
 * Drops the alliance event sizes held by the map via clearAllianceEventSizes; the event params are
 * ignored.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class alliance_event_size_clear implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        context.mLeitstellenMap.clearAllianceEventSizes();
    }
}
