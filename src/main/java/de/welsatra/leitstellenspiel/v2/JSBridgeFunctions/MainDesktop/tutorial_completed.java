/*
 * Handles the tutorial-completed bridge event by switching the shared TutorialController to
 * inactive. Neither the desktop nor the event parameters are read.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.TutorialController;

public class tutorial_completed implements JSBridgeFunctionInterface_MainDesktop {
    @Override
    public void function(final MainDesktop mainDesktop, final BridgeEvent event) {
        TutorialController.getShared().setActive(false);
    }
}
