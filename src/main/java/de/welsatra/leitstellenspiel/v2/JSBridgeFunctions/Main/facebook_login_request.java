/*
 * Starts a login through Main.getFacebook() for the Main activity, passing false as the second
 * argument; event params are unused.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class facebook_login_request implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent)
    {
        Main.getFacebook().login(context,false);
    }
}
