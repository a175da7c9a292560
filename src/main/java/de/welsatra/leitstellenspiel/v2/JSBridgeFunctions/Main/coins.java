/*
 * Shows the value field in the coin counter. The value is passed as a string, so no number
 * formatting happens here.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class coins implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        String coins = JsonUtils.GetStringByKey("value", bridgeEvent.Params);
        context.mCoinsDisplay.setText(coins);
    }
}
