/*
 * Clears map objects for the filter names listed under cleared_filters. When that lookup yields
 * null, the map is left untouched rather than cleared in full.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class clear_map implements JSBridgeFunctionInterface_Main {
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        String[] clearedFilters = JsonUtils.GetStringArrayByKey("cleared_filters", bridgeEvent.Params);
        if(clearedFilters != null)
            context.mLeitstellenMap.getMapManager().clear(clearedFilters);
    }
}
