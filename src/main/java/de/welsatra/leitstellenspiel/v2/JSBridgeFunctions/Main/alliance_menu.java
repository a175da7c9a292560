/*
 * Stores the event's show flag in mShowAllianceMenu. No view changes here, so the flag only
 * matters where Main reads it.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class alliance_menu implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        boolean showAllianceMenu = JsonUtils.GetBooleanByKey("show", bridgeEvent.Params);
        context.mShowAllianceMenu = showAllianceMenu;
    }
}
