/*
 * Starts the app's rating sequence when the page asks, passing the session id currently held by
 * the main screen.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.AlertService;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class show_rate_popup implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event){
        AlertService.startRatingSequence(main, main.sessionId);
    }
}
