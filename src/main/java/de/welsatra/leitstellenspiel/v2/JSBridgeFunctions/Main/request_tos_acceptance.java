/*
 * Shows the terms-of-service dialog when the page requests acceptance.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.TOSAlertDialog;

public class request_tos_acceptance implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event){
        // Any open lightbox is closed first, before the dialog is shown.
        if (main.checkIfLightboxIsAdded())
            main.closeLightbox();
        TOSAlertDialog.Companion.show(main);
    }
}
