/*
 * Passes the event's url value unchanged to the desktop screen's openWebPage.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class openExternalURL implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main, BridgeEvent event){
        String url = JsonUtils.GetStringByKey("url", event.Params);
        main.openWebPage(url);
    }
}
