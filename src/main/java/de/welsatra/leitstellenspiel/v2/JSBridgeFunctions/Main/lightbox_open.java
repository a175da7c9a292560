/*
 * Opens the lightbox at the event's url. Paths starting with "/" get the current domain prepended,
 * so "/missions/5" becomes domain + "/missions/5". Absolute or null urls are passed through
 * unchanged.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.URLBuilder;

public class lightbox_open implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        String url = JsonUtils.GetStringByKey("url", bridgeEvent.Params);
        if(url != null && url.startsWith("/")){
            url = URLBuilder.GetDomain(context) + url;
        }

        context.openLightbox(url);
    }
}
