/*
 * Sends this device's UUID from ServerUtilities to the web page by calling setClientId in
 * JavaScript. The call is skipped only when the event's mobileClientId is present and already
 * equals that UUID.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class setClientId implements JSBridgeFunctionInterface_MainDesktop {
    @Override
    public void function(final MainDesktop mainDesktop, final BridgeEvent event) {
        String uuid = ServerUtilities.UUID(mainDesktop);
        String mobileClientId = JsonUtils.GetStringByKey("mobileClientId",event.Params);

        // A missing key and a differing id lead to the same JavaScript call.
        if(mobileClientId != null) {
            if (!mobileClientId.equals(uuid)) {
                mainDesktop.executeJs("setClientId('" + uuid + "');");
            }

        } else {
            mainDesktop.executeJs("setClientId('" + uuid + "');");
        }
    }
}
