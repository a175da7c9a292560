/*
 * Parses points of interest from the params and adds them to the map manager inside
 * AsyncTask.execute. Both steps run off the calling thread and may finish after this method
 * returns.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import android.os.AsyncTask;

import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;

public class poi implements JSBridgeFunctionInterface_Main
{
    @Override
    public void function(final Main context, final BridgeEvent bridgeEvent) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                context.mLeitstellenMap.getMapManager().addObjects(GameObject.CreatePointOfInterestsFromJson(bridgeEvent.Params));
            }
        });
    }
}
