/*
 * Makes sure the page holds this device's client id by comparing the mobileClientId it reports
 * with the locally derived UUID.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class setClientId implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event){
        String uuid = ServerUtilities.UUID(main);
        String registeredClientId = JsonUtils.GetStringByKey("mobileClientId", event.Params);

        // A null id means no client id is set yet. Both branches send the same call, so the page
        // is skipped only when the two ids already match.
        if (registeredClientId != null) { //if mobileClientId was already set
            if (!registeredClientId.equals(uuid)) {
                //re-register clientId
                main.executeJs("setClientId('" + uuid + "');");
            }
        } else {
            //register clientId for user
            main.executeJs("setClientId('" + uuid + "');");
        }
    }
}
