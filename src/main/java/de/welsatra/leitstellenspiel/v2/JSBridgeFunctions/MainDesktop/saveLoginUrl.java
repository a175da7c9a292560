/*
 * Stores the login URL sent by the page for the preferred server, and unlike the Main variant logs
 * nothing. The loggedout handler clears this stored value again.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class saveLoginUrl implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main, final BridgeEvent event){
        //Save the LoginURL per server to preferences
        String loginUrl = JsonUtils.GetStringByKey("loginUrl", event.Params);
        ServerUtilities.setLoginURLOnPreferredServer(main, loginUrl);
    }
}
