/*
 * Plays the bundled raw sound named by the sound field. getIdentifier returns 0 when no raw
 * resource has that name; in that case a debug line is logged and nothing plays.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import android.util.Log;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class play implements JSBridgeFunctionInterface_Main {
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        String soundString = JsonUtils.GetStringByKey("sound", bridgeEvent.Params);

        int resId = context.getResources().getIdentifier(soundString, "raw", context.getPackageName());
        if(resId == 0) {
            Log.d("play", "Der Sound: " + soundString + " existiert nicht");
            return;
        }

        context.playSound(resId);
    }
}
