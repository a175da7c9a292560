/*
 * Map marker model for buildings, missions, points of interest and vehicles. The static Create
 * methods build it from server JSON, and Update keeps it in step with a newer parse. Identity is
 * type plus id, so equals and hashCode match a fresh parse to the marker already on the map. Icons
 * come from the shared APNG loader. The URL is stored first, and loading runs in addToMap or in
 * setImageUrl once a marker exists. getUrl and makeUrl turn type and id into a site path.
 */
package de.welsatra.leitstellenspiel.v2.Model;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Utils;
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;
import de.welsatra.leitstellenspiel.v2.utils.apngs.APNG;
import de.welsatra.leitstellenspiel.v2.utils.apngs.APNGLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GameObject extends MapObject {
    /**
     * Static switch for logImageLoading, shared by every instance.
     */
    private static boolean debug;
    private GameObjectType mType;
    private String mImageUrl;
    private long mId;
    /**
     * -1 means no building type. getBuildingType also returns -1 for every non-building, whatever
     * this holds.
     */
    private long mBuildingType = -1;

    GameObject(GameObjectType type) {
        mType = type;
    }

    /**
     * Does nothing without a URL. If the loader's get returns an APNG, its first frame becomes the
     * icon at once. The listener sets the icon again whenever a response arrives, and only logs on
     * error.
     */
    private void loadImageFromUrl() {
        if(mImageUrl == null) return;

        logImageLoading("Init " + getTitle());
        APNG loadedApng = VolleySingleton.getInstance(null).getAPNGLoader().get(mImageUrl, new APNGLoader.ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logImageLoading("Failed " + getTitle() + " " + error.toString());
            }

            @Override
            public void onResponse(APNG response, boolean isImmediate) {
                logImageLoading("Complete " + getTitle());
                if(response != null)
                    setIcon(response.firstFrame());
            }
        });

        if(loadedApng != null)
            setIcon(loadedApng.firstFrame());
    }

    @Override
    public void addToMap(GoogleMap map) {
        // Runs before super.addToMap. loadImageFromUrl itself does not check hasMarker, unlike
        // setImageUrl.
        loadImageFromUrl();

        super.addToMap(map);
    }
    @Override
    public void Update(final MapObject mapObject) {
        // Ignores anything that is not a GameObject. Position, title and subtitle are always
        // copied. The icon changes only when the image URL differs: a matching path keeps the
        // current icon without reloading. A new path uses the other object's icon if it has one,
        // otherwise the new URL is stored and loaded.
        if(mapObject instanceof GameObject == false) return;
        GameObject newGameObject = (GameObject)mapObject;

        // set coordinates
        setCoordinates(newGameObject.getCoordinates());

        // set title
        setTitle(newGameObject.getTitle());

        // set subtitle
        setSubtitle(newGameObject.getSubtitle());

        // set icon
        if(getImageUrl() == null || !getImageUrl().equals(newGameObject.getImageUrl())) {
            // use the already loaded icon
            if ((newGameObject.getIcon() != null)) {
                setIcon(newGameObject.getIcon());
            } else {
                // loading from url
                setImageUrl(newGameObject.getImageUrl());
            }
        }
    }

    /**
     * Loads at once only when the marker already exists; otherwise addToMap loads it later.
     */
    void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
        if(hasMarker()) {
            loadImageFromUrl();
        }
    }
    public String getImageUrl() {
        return mImageUrl;
    }

    public void setId(long id) {
        this.mId = id;
    }
    public long getId() {
        return mId;
    }

    public GameObjectType getType() {
        return mType;
    }

    public void setBuildingType(long type) {
        mBuildingType = type;
    }
    public long getBuildingType() {
        if(mType == null || mType != GameObjectType.Building) return -1;
        return mBuildingType;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof GameObject) {
            GameObject obj = (GameObject)o;

            // Title, position and icon play no part. A mission and a building with id 5 differ,
            // while two missions with id 5 are equal.
            return obj.getType() == getType() && obj.getId() == getId();
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so hash-based collections stay consistent with it.
        return Objects.hash(getType(), getId());
    }

    public void logImageLoading(String info) {
        if(debug) Log.d(this.getClass().getSimpleName(), "ImageLoading: " + info);
    }

    public enum GameObjectType {
        Building("buildings"), Mission("missions"), PointOfInterest("pois"), Vehicle("vehicles");

        /**
         * Server path name for the type, matched case-insensitively by fromString.
         */
        String serverValue;

        GameObjectType(String value) {
            serverValue = value;
        }

        /**
         * Returns null for unknown or null input; for example, "Missions" gives Mission.
         */
        public static GameObjectType fromString(String value) {
            for (GameObjectType type : GameObjectType.values()) {
                if (type.serverValue.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    public static GameObject CreateBuildingFromJson(Object building) {
        // Non-object input gives null. The id and building_type casts expect Longs and throw on a
        // missing key or another type.
        if(building == null || building instanceof JSONObject == false) return null;

        JSONObject buildingJson = (JSONObject)building;
        GameObject buildingObject = new GameObject(GameObject.GameObjectType.Building);

        // extract coordinates
        LatLng latLng = JsonUtils.GetLatLag(buildingJson);
        buildingObject.setCoordinates(latLng);

        String caption = Utils.htmlToString(buildingJson, "name");
        buildingObject.setTitle(caption);
        buildingObject.setId((long)buildingJson.get("id"));
        buildingObject.setBuildingType((long)buildingJson.get("building_type"));
        String iconUrl = (String)buildingJson.get("app_icon_path");
        buildingObject.setImageUrl(iconUrl);

        return buildingObject;
    }

    public static GameObject CreateMissionFromJson(Object mission) {
        if(mission == null || mission instanceof JSONObject == false) return null;

        JSONObject missionJson = (JSONObject)mission;
        GameObject missionObject = new GameObject(GameObject.GameObjectType.Mission);

        // extract coordinates
        LatLng latLng = JsonUtils.GetLatLag(missionJson);
        missionObject.setCoordinates(latLng);

        String caption = Utils.htmlToString(missionJson, "caption");
        missionObject.setTitle(caption);
        String address = Utils.htmlToString(missionJson, "address");
        missionObject.setSubtitle(address);
        missionObject.setId((long)missionJson.get("id"));
        String iconUrl = (String)missionJson.get("app_icon_path");
        missionObject.setImageUrl(iconUrl);

        return missionObject;
    }

    public static Collection<GameObject> CreatePointOfInterestsFromJson(Object list) {
        // Returns null for non-array input, never an empty list.
        if(list == null || list instanceof JSONArray == false) return null;

        JSONArray listJson = (JSONArray)list;
        // Entries that are not JSON objects are added as null rather than skipped.
        Collection<GameObject> pois = new ArrayList<>(listJson.size() + 1);
        for (Object obj: listJson) {
            GameObject object = GameObject.CreatePointOfInterestFromJson(obj);
            pois.add(object);
        }

        return pois;
    }

    public static GameObject CreatePointOfInterestFromJson(Object poi) {
        if(poi == null || poi instanceof JSONObject == false) return null;

        JSONObject json = (JSONObject)poi;
        GameObject pointOfInterest = new GameObject(GameObjectType.PointOfInterest);

        // extract coordinates
        LatLng latLng = JsonUtils.GetLatLag(json);
        pointOfInterest.setCoordinates(latLng);

        String caption = Utils.htmlToString(json,"caption");
        pointOfInterest.setTitle(caption);
        pointOfInterest.setId((long)json.get("id"));
        // Points of interest read icon_path, whereas buildings and missions read app_icon_path.
        String iconUrl = (String)json.get("icon_path");
        pointOfInterest.setImageUrl(iconUrl);

        return pointOfInterest;
    }

    public String getUrl() {
        return makeUrl(mType, mId);
    }

    public static String makeUrl(GameObjectType type, long id) {
        // For example, Mission with id 42 gives /missions/42. PointOfInterest yields null, and a
        // null type throws NullPointerException in the switch.
        switch (type) {
            case Building:
                return "/buildings/" + id;
            case PointOfInterest:
                break;
            case Mission:
                return "/missions/" + id;
            case Vehicle:
                return "/vehicles/"+id;
        }
        return null;
    }
}
