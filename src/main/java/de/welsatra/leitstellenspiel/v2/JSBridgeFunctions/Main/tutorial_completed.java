/*
 * Switches the shared tutorial controller off when the page reports the tutorial done; this
 * handler is static and implements no bridge interface.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.TutorialController;

public class tutorial_completed{
    public static void function(final Main main, BridgeEvent event){
        TutorialController.getShared().setActive(false);
    }
}
