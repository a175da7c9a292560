/*
 * Declares a static hook taking a listener, a bridge event and a flag; its body does nothing.
 */
package de.welsatra.leitstellenspiel.v2.JS;

import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public interface JSFunctionInterface {

    static void function(JSBridgeListenerMarker listener, BridgeEvent e, Boolean usingDirectBridge) {
    }
}
