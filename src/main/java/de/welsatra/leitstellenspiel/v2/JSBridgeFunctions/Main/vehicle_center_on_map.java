/*
 * Centers the map on a vehicle. The vehicle id from the event is looked up in the map manager, and
 * the callback moves the camera to the vehicle's coordinates at zoom 14 and switches to the map
 * tab.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import com.google.android.gms.maps.model.LatLng;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.MapGameManager;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;
import de.welsatra.leitstellenspiel.v2.R;

public class vehicle_center_on_map implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event){
        main.mLeitstellenMap.getMapManager().findObjectAndApplyAction(GameObject.GameObjectType.Vehicle,
                JsonUtils.GetStringIdFromJson(event.Params),
                new MapGameManager.MapActionCallback() {
                    @Override
                    public void applyAction(GameObject gameObject) {
                        // Both the map and the object handed to the callback are checked before
                        // use. A vehicle with no coordinates leaves the view and the selected tab
                        // unchanged.
                        if ((null != main.mLeitstellenMap) && (null != gameObject)) {
                            LatLng pos = gameObject.getCoordinates();
                            if (pos != null){
                                float desiredZoomLevel = 14; //regular zoom in level for vehicles in LSS
                                // The camera is moved before the tab switch, so the map is already
                                // centered on the vehicle when its tab is selected.
                                main.mLeitstellenMap.moveMap(pos, desiredZoomLevel);
                                //switch to map view
                                main.selectLoggedInButton(R.id.logged_in_btn_map);
                            }
                        }
                    }
                });
    }
}
