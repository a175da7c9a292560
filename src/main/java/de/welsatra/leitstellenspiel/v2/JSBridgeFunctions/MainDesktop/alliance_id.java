/*
 * Handles the alliance id event. The handler keeps no state and changes nothing on the screen.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class alliance_id implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main, BridgeEvent event){
        //the alliance id is read but not used
        JsonUtils.GetLongByKey("alliance_id", event.Params);
    }
}
