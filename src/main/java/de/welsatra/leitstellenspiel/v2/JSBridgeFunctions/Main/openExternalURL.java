/*
 * Passes the url field to openWebPage as given. Unlike lightbox_open, a relative path is not
 * prefixed with the domain.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class openExternalURL implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent)
    {
        String url = JsonUtils.GetStringByKey("url", bridgeEvent.Params);

        context.openWebPage(url);
    }
}
