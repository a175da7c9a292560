/*
 * Desktop twin of the Main reload handler. It reloads the start page built for this screen and
 * ignores the event while no web view exists.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.URLBuilder;

public class reload implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main, BridgeEvent event){
        if (main.mWebView != null)
            main.mWebView.loadPage(URLBuilder.GetStartPage(main));
    }
}
