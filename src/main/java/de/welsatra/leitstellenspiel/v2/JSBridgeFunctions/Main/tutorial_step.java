/*
 * Keeps the tutorial active and moves the logged-in screen to the tab named by mobile_view. When
 * that key is absent, the missions tab is used.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.TutorialController;

public class tutorial_step implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event){
        String mobileView = JsonUtils.GetStringByKeyOrDefault("mobile_view", event.Params, "missions");
        TutorialController.getShared().setActive(true);

        // Map is the fallback tab, so an unknown view such as chat is logged and still selects the
        // map tab.
        int rid = R.id.logged_in_btn_map;
        switch (mobileView){
            case "missions":
                rid = R.id.logged_in_btn_mission;
                break;
            case "map":
                rid = R.id.logged_in_btn_map;
                break;
            case "buildings":
                rid = R.id.logged_in_btn_buildings;
                break;
            default:
                main.log("Unhandled mobileView for tutorial: " + mobileView);
        }
        // The tab is selected only when it differs from the last one, so the tab already shown is
        // not selected again.
        if(rid != main.lastSelectedSegment){
            main.selectLoggedInButton(rid);
        }
    }
}
