/*
 * Stores the login URL sent by the page for the preferred game server, then writes a debug log
 * entry.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import android.util.Log;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class saveLoginUrl implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, final BridgeEvent event){
        //Save the LoginURL per server to preferences
        String loginUrl = JsonUtils.GetStringByKey("loginUrl", event.Params);
        ServerUtilities.setLoginURLOnPreferredServer(main, loginUrl);
        // The log entry only marks that the store call returned; it does not include the URL.
        Log.d("SAVELOGINURL", "SAVED");
    }
}
