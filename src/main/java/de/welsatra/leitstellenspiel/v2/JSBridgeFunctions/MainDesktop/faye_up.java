/*
 * Counterpart of faye_down: hides the faye indicator under the same preferred-server check, using
 * GONE so it takes no layout space.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import android.view.View;

import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class faye_up implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main, BridgeEvent event){
        GameServer preferredServer = ServerUtilities.getPreferredServer(main);
        // Without a preferred server, the indicator keeps its current state.
        if(preferredServer != null && preferredServer.getShowFayeIndicator()) {
            main.fayeIndicator.setVisibility(View.GONE);
        }
    }
}
