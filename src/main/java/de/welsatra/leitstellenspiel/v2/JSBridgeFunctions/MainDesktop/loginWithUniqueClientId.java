/*
 * Answers the page by calling its loginWithUniqueClientId function with this device's UUID from
 * ServerUtilities.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class loginWithUniqueClientId implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main, BridgeEvent event){
        String uuid = ServerUtilities.UUID(main);
        main.executeJs("loginWithUniqueClientId('" + uuid + "');");
    }
}
