/*
 * Reloads the start page in the web view when the page asks for it.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.URLBuilder;

public class reload implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event){
        // Without a web view there is nothing to reload, so the event is ignored.
        if (main.mWebView != null)
            main.mWebView.loadPage(URLBuilder.GetStartPage(main));
    }
}
