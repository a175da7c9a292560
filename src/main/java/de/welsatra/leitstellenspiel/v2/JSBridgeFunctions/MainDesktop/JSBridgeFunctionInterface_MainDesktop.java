/*
 * Contract for bridge event handlers on the desktop main screen: each one receives that screen and
 * the event.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public interface JSBridgeFunctionInterface_MainDesktop {
    public void function(final MainDesktop main, BridgeEvent event);
}
