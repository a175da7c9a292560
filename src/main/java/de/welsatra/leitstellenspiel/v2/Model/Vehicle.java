/*
 * Vehicle marker that, while its Sonderrechte flag is on and it is on the map, keeps swapping its
 * icon through a Runnable posted on the given Handler. An animated image from the Sonderrechte URL
 * cycles its frames at the image's own interval. Otherwise ticks alternate between the still
 * Sonderrechte icon and the normal icon, every 1000 ms by default. Images come from the APNGLoader
 * of VolleySingleton and are used whether the loader returns them at once or calls the listener
 * later. addToMap and setSonderrechte start the loop; removeMarker and switching the flag off stop
 * it.
 */
package de.welsatra.leitstellenspiel.v2.Model;

import android.os.Handler;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;
import de.welsatra.leitstellenspiel.v2.utils.apngs.APNG;
import de.welsatra.leitstellenspiel.v2.utils.apngs.APNGLoader;

import org.json.simple.JSONObject;

public class Vehicle extends GameObject {
    private String mNormalIconUrl;
    private String mSonderIconUrl;
    private BitmapDescriptor mIconNormal;
    private BitmapDescriptor mIconSonderrechte;
    private APNG mAnimIconSonderrechte;

    private Handler mHandler;
    private boolean isBlinging;
    /**
     * Delay between ticks. applyAPNG replaces it with an animation's interval, and nothing resets
     * it afterwards.
     */
    private long mInterval = 1000;
    private int mAnimIconIndex = 0;

    private Boolean mSonderrechte = null;

    private boolean mStarted = false;

    public static GameObject CreateVehicleFromJson(Object fahrzeugObject, Handler handler) {
        if(fahrzeugObject == null || !(fahrzeugObject instanceof JSONObject)){
            return null;
        }

        JSONObject json = (JSONObject) fahrzeugObject;
        Vehicle m = new Vehicle();
        m.setCoordinates(JsonUtils.GetLatLag(json));
        m.setTitle((String)json.get("title"));
        m.setId((Long)json.get("id"));
        m.setSonderIcon((String)json.get("app_icon_path_sonderrechte"));
        m.setNormalIcon((String)json.get("app_icon_path_normal"));
        // Only the string "1" turns Sonderrechte on; any other value, including the number 1,
        // turns it off. No marker exists yet, so no loop starts here.
        m.setSonderrechte("1".equals(json.get("sonderrechte")));

        // The handler is set after the setters; this works because the loop only starts once a
        // marker exists.
        m.mHandler = handler;

        return m;
    }

    //region Konstruktor und Initzialisierung

    private Runnable mBling = new Runnable() {
        @Override
        public void run() {
            try {
                updateBling();
            }
            finally {
                // Reposting in finally keeps the loop running even when one tick throws; only
                // removeCallbacks in stopTimer ends it. mInterval is read at each post, so a new
                // interval applies from the next tick.
                mHandler.postDelayed(mBling, mInterval);
            }
        }
    };

    public Vehicle(){
        super(GameObjectType.Vehicle);
    }

    @Override
    public void Update(MapObject p) {
        if(p instanceof Vehicle) {
            Vehicle m = (Vehicle)p;
            setCoordinates(p.getCoordinates());
            setTitle(p.getTitle());
            setSubtitle(p.getSubtitle());

            // Icons are compared by URL, so unchanged URLs keep the images already loaded.
            if(mNormalIconUrl == null || !mNormalIconUrl.equals(m.mNormalIconUrl)){
                setNormalIcon(m.mNormalIconUrl);
                // A shown normal icon is replaced at once.
                if(hasMarker() && !hasSonderrechte())
                    setImageUrl(mNormalIconUrl);
            }
            if(mSonderIconUrl == null || !mSonderIconUrl.equals(m.mSonderIconUrl)){
                setSonderIcon(m.mSonderIconUrl);
                // The other instance was never on the map, so the new URL's frames are loaded
                // here while the special icon is shown.
                mAnimIconSonderrechte = null;
                if(hasMarker() && hasSonderrechte())
                    loadSonderImageFromUrl();
            }
            // Applied last, so a switch of the flag loads images from the new URLs.
            setSonderrechte(m.mSonderrechte);
        }
    }

    private void startTimer(){
        // The guard keeps a second loop from being posted, which would make ticks come twice as
        // often.
        if(!mStarted) {
            mHandler.postDelayed(mBling, 0);
            Log.d("VehicleTimer", "Start");
            mStarted = true;
        }
    }

    private void stopTimer(){
        mStarted = false;
        try {
            mHandler.removeCallbacks(mBling);
            Log.d("VehicleTimer", "Stop");
        }
        catch (NullPointerException ex){
            ex.printStackTrace();
            Log.d("Vehicle Timer", "NullPointerException");
        }
    }

    //endregion

    @Override
    public void addToMap(GoogleMap googleMap) {
        super.addToMap(googleMap);
        // With the flag on, this loads both images and starts the loop. Otherwise it stops any
        // leftover loop and passes the normal URL to setImageUrl.
        if(hasSonderrechte()) {
            setImageUrl(null);
            loadSonderImageFromUrl();
            loadNormalImageFromUrl();
            startTimer();
        }
        else {
            stopTimer();
            setImageUrl(mNormalIconUrl);
        }
    }

    @Override
    public void removeMarker() {
        stopTimer();
        super.removeMarker();
    }

    //region Icon and Sonderrechte

    private void setSonderrechte(boolean val){
        // mSonderrechte starts null, so the first call always applies; later calls act only on a
        // change. Without a marker only the field changes, and addToMap applies it later.
        if (mSonderrechte == null || val != mSonderrechte){
            mSonderrechte = val;
            if(hasMarker()) {
                if (mSonderrechte) {
                    setImageUrl(null);
                    loadSonderImageFromUrl();
                    loadNormalImageFromUrl();
                    if (hasMarker()) {
                        startTimer();
                    }
                } else {
                    stopTimer();
                    setImageUrl(mNormalIconUrl);
                }
            }
        }
    }

    private boolean hasSonderrechte() {
        return mSonderrechte;
    }

    private void setNormalIcon(String iconUrl){
        mNormalIconUrl = iconUrl;
    }
    private void setSonderIcon(String iconUrl){
        mSonderIconUrl = iconUrl;
    }

    private void loadNormalImageFromUrl() {
        logImageLoading("Init " + getTitle());
        VolleySingleton instance = VolleySingleton.getInstance(null);
        APNGLoader loader = instance.getAPNGLoader();
        // Only the first frame of the normal image is kept, since that image is shown still on
        // alternate ticks.
        APNG animation = loader.get(mNormalIconUrl, new APNGLoader.ResponseListener() {
            @Override
            public void onResponse(APNG response, boolean isImmediate) {
                logImageLoading("Complete " + getTitle());
                if (response != null) {
                    mIconNormal = response.firstFrame();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                logImageLoading("Failed " + getTitle() + " " + error.toString());
            }
        });
        if (animation != null) {
            mIconNormal = animation.firstFrame();
        }
    }

    private void loadSonderImageFromUrl() {
        loadNormalImageFromUrl();
        logImageLoading("Init " + getTitle());
        VolleySingleton instance = VolleySingleton.getInstance(null);
        APNGLoader loader = instance.getAPNGLoader();
        APNG animation = loader.get(mSonderIconUrl, new APNGLoader.ResponseListener() {
            @Override
            public void onResponse(APNG response, boolean isImmediate) {
                logImageLoading("Complete " + getTitle());
                if (response != null) {
                    applyAPNG(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                logImageLoading("Failed " + getTitle() +" "+ error.toString());
            }
        });
        if(animation != null){
            applyAPNG(animation);
        }
    }

    public void applyAPNG(APNG animation){
        // An animated image takes over the loop with its own frames and interval, and updateBling
        // prefers it over the still icons. A still image is stored as the single Sonderrechte
        // icon.
        if(animation.isAnimated()) {
            mInterval = animation.getInterval();
            mAnimIconSonderrechte = animation;
            // The new animation may have fewer frames, so it starts at its first.
            mAnimIconIndex = 0;
        }
        else {
            mIconSonderrechte = animation.firstFrame();
        }
    }

    //endregion Icon and Sonderrechte

    //region Bling

    private void updateBling() {
        // Update Animation
        if(mAnimIconSonderrechte != null) {
            // The index is advanced after use and then wrapped, so with three frames the ticks
            // show frames 0, 1, 2, 0 and so on.
            setIcon(mAnimIconSonderrechte.getFrames()[mAnimIconIndex++]);
            if (mAnimIconIndex >= mAnimIconSonderrechte.getFrames().length)
                mAnimIconIndex = 0;
        }

        // Toggle Bling
        else if(isBlinging){
            if(mIconSonderrechte != null)
                setIcon(mIconSonderrechte);
        }
        else {
          if(mIconNormal != null)
            setIcon(mIconNormal);
        }
        // The flag flips on every tick, even while animating. It starts false, so for still icons
        // at 1000 ms the normal icon shows at 0 ms, the Sonderrechte icon at 1000 ms and the
        // normal one again at 2000 ms.
        isBlinging = !isBlinging;

    }

    //endregion Bling
}
