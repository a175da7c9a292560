/*
 * Handles a tutorial-step bridge event by switching the shared TutorialController to active. No
 * event parameters are read; tutorial_completed clears the same flag.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.TutorialController;

public class tutorial_step implements JSBridgeFunctionInterface_MainDesktop {
    @Override
    public void function(final MainDesktop mainDesktop, final BridgeEvent event) {
        TutorialController.getShared().setActive(true);
    }
}
