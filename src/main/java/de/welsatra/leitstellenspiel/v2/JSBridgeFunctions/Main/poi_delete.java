/*
 * Handles a bridge event that deletes a point of interest on the map.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;

public class poi_delete implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event){
        // The id comes from the named poi_id key and is passed unchanged to the map manager for
        // removal.
        long id = JsonUtils.GetLongByKey("poi_id", event.Params);
        main.mLeitstellenMap.getMapManager().removeObject(GameObject.GameObjectType.PointOfInterest, id);
    }
}
