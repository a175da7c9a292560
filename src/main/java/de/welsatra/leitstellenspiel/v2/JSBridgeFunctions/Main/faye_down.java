/*
 * On a faye_down event, makes fayeIndicator visible. This happens only if a preferred server
 * exists and its getShowFayeIndicator setting is on; otherwise the event has no effect.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import android.view.View;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class faye_down implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent)
    {
        GameServer server = ServerUtilities.getPreferredServer(context);
        if(server != null && server.getShowFayeIndicator()){
            context.fayeIndicator.setVisibility(View.VISIBLE);
        }
    }
}
