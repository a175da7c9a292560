/*
 * Builds a vehicle from the event parameters and adds it to the map manager; this handler does no
 * check for an existing id.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.Vehicle;

public class vehicle_move implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event) {
        main.mLeitstellenMap.getMapManager().addObject(Vehicle.CreateVehicleFromJson(event.Params, main.mHandler));
    }
}
