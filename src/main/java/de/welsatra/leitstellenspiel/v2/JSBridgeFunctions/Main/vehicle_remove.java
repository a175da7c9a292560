/*
 * Removes a vehicle from the map by id. Unlike the point-of-interest handler, the id is read
 * through GetIdFromJson rather than a named key.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;

public class vehicle_remove implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event){
        long id = JsonUtils.GetIdFromJson(event.Params);
        main.mLeitstellenMap.getMapManager().removeObject(GameObject.GameObjectType.Vehicle, id);
    }
}
