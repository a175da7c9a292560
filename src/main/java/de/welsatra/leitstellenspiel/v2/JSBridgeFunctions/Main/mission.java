/*
 * Parses one mission from the params into a GameObject and adds it to the map manager on the
 * calling thread.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;

public class mission implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        context.mLeitstellenMap.getMapManager().addObject(GameObject.CreateMissionFromJson(bridgeEvent.Params));
    }
}
