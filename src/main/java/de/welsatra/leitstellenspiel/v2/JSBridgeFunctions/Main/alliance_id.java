/*
 * Copies the alliance id and name into the shared HelpShiftMetaData object when the id is
 * non-negative, and otherwise only logs the rejected value.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.SDKs.HelpShiftImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.HelpShiftMetaData;

public class alliance_id implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(Main context, BridgeEvent bridgeEvent)
    {
        long allianceId = JsonUtils.GetLongByKey("alliance_id", bridgeEvent.Params);
        // Zero counts as valid. Only negative ids such as -1 are rejected, and in that case the
        // name is neither read nor stored.
        if(allianceId >= 0){
            HelpShiftMetaData metaData = HelpShiftImpl.metaData;
            metaData.setAllianceId(allianceId);
            metaData.setAllianceName(JsonUtils.GetStringByKey("alliance_name", bridgeEvent.Params));
        }
        else
            context.log("alliance_id is invalid: " + allianceId);
    }
}
