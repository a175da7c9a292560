package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Lightbox;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

/**
 * Implemented by each lightbox bridge handler, receiving the activity and event.
 */
public interface JSBridgeFunctionInterface_Lightbox {
    public void function(Main context, BridgeEvent bridgeEvent);
}
