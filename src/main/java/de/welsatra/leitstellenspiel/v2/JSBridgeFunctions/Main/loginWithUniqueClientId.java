/*
 * Replies to the page by calling loginWithUniqueClientId with the UUID from ServerUtilities,
 * embedded as a single-quoted JS string; event params are unused.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class loginWithUniqueClientId implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent)
    {
        String uuid = ServerUtilities.UUID(context);
        context.executeJs("loginWithUniqueClientId('" + uuid + "');");
    }
}
