/*
 * Counterpart of faye_down: it hides fayeIndicator with GONE, so the view takes no layout space,
 * under the same preferred-server check. If that setting is off, the indicator keeps its current
 * visibility.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import android.view.View;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class faye_up implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent)
    {
        GameServer server = ServerUtilities.getPreferredServer(context);
        if(server != null && server.getShowFayeIndicator()){
            context.fayeIndicator.setVisibility(View.GONE);
        }
    }
}
