/*
 * Contract for Main-side bridge handlers: each receives the Main activity and the event that
 * triggered it.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public interface JSBridgeFunctionInterface_Main {
    public void function(Main context, BridgeEvent bridgeEvent);
}
