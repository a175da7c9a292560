/*
 * Builds one building GameObject from the params and adds it to the map manager, synchronously on
 * the calling thread.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;

public class building_add implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        context.mLeitstellenMap.getMapManager().addObject(GameObject.CreateBuildingFromJson(bridgeEvent.Params));
    }
}
