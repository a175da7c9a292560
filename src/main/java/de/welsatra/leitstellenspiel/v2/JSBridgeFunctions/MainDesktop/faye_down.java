/*
 * Makes the faye indicator visible on a faye_down event. This happens only if a preferred server
 * is set and that server enables the indicator; otherwise nothing changes.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import android.view.View;

import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class faye_down implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main, BridgeEvent event){
        GameServer preferredServer = ServerUtilities.getPreferredServer(main);
        if(preferredServer != null && preferredServer.getShowFayeIndicator()) {
            main.fayeIndicator.setVisibility(View.VISIBLE);
        }
    }
}
