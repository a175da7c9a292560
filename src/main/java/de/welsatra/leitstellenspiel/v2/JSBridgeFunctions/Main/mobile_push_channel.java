/*
 * Logs the params, then subscribes to notifications with them. Any exception from subscribing is
 * printed and swallowed, so it does not reach the caller.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class mobile_push_channel implements JSBridgeFunctionInterface_Main {
    @Override
    public void function(Main context, BridgeEvent bridgeEvent)
    {
        context.log("mobile_push_channel: " + bridgeEvent.Params);
        try {
            context.subscribeToNotifications(bridgeEvent.Params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
