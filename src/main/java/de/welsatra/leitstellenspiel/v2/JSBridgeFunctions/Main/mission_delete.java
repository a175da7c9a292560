/*
 * Removes the mission whose id is read from the params. The Mission type is passed along with the
 * id, so the map manager looks the object up by both.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;

public class mission_delete implements JSBridgeFunctionInterface_Main {
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        context.mLeitstellenMap.getMapManager().removeObject(GameObject.GameObjectType.Mission, JsonUtils.GetIdFromJson(bridgeEvent.Params));
    }
}
