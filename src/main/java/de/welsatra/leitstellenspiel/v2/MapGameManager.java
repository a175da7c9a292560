/*
 * Keeps the game's map objects in a two-level table, first by object type and then by id, and
 * mirrors them onto a GoogleMap. Add, update, remove and lookup requests are posted to one static
 * Handler, so they run later, in the order they were posted, on the thread whose Looper that
 * Handler was created on. init must therefore run before any of these calls. Objects that arrive
 * before setMap are only stored, and setMap later draws every stored object. Circles drawn
 * elsewhere are kept in a separate list so they can be removed together.
 */
package de.welsatra.leitstellenspiel.v2;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLngBounds;

import de.welsatra.leitstellenspiel.v2.Model.GameObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapGameManager {
    public static void init() {
        // The no-argument Handler binds to the Looper of the calling thread, so init must be
        // called from a thread that has one, and every posted task then runs on that thread.
        handler = new Handler();
    }

    private static Handler handler;

    /**
     * Static, so setDebug on any instance switches logging for all instances.
     */
    private static boolean debug;
    /**
     * An inner map exists for a type only after the first object of that type is put, and
     * removeByType drops it again.
     */
    private Map<GameObject.GameObjectType, Map<Long, GameObject>> mObjectMap;
    private GoogleMap mMap;

    public MapGameManager() {
        mObjectMap = new HashMap<>();
        circles = new ArrayList<>();
    }

    @Nullable
    private GameObject getObject(GameObject.GameObjectType type, long id) {
        // A type with no inner map yet counts as having no such object.
        Map<Long, GameObject> typeMap = mObjectMap.get(type);

        if (typeMap == null) {
            return null;
        }

        return typeMap.get(id);
    }

    private void putObject(GameObject object) {
        Map<Long, GameObject> typeMap = mObjectMap.get(object.getType());

        if (typeMap == null) {
            typeMap = new HashMap<>();
            mObjectMap.put(object.getType(), typeMap);
        }

        typeMap.put(object.getId(), object);
    }

    @NonNull
    public List<GameObject> getAllBuildings() {
        // Returns a fresh list, so callers can keep or change it without touching the table; with
        // no buildings stored it is empty, never null.
        Map<Long, GameObject> typeMap = mObjectMap.get(GameObject.GameObjectType.Building);

        if (typeMap != null) {
            return new ArrayList<>(typeMap.values());
        } else {
            return new ArrayList<>();
        }
    }

    public List<GameObject> getAllBuildingsInViewPort(LatLngBounds viewport) {
        List<GameObject> buildings = getAllBuildings();
        ArrayList<GameObject> inViewportBuildings = new ArrayList<>();

        for (GameObject building : buildings) {
            if (viewport.contains(building.getCoordinates())) {
                inViewportBuildings.add(building);
            }
        }

        return inViewportBuildings;
    }

    private ArrayList<Circle> circles;

    public void addCircle(Circle circle) {
        circles.add(circle);
    }

    /**
     * Returns the live list, so circles the caller adds to it are also removed by clearCircles.
     */
    public ArrayList<Circle> getCircles() {
        return circles;
    }

    public void clearCircles() {
        // Each circle is taken off the map first, then the list is emptied so later adds start
        // fresh.
        for (Circle circle : circles) {
            circle.remove();
        }

        circles.clear();
    }

    public void addObjects(final Collection<GameObject> newObjects) {
        // A null collection is ignored; each element is posted as its own task.
        if (newObjects == null) {
            return;
        }

        for (GameObject object : newObjects) {
            addObject(object);
        }
    }

    public void addObject(final GameObject newObject) {
        // Nothing is stored until the handler runs the task, so getAllBuildings called straight
        // after this may not see the object yet.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (newObject == null) {
                    return;
                }

                // An object already stored under the same type and id is updated in place through
                // Update rather than replaced, so references to the stored instance stay valid.
                GameObject oldObject = getObject(newObject.getType(), newObject.getId());

                if (oldObject == null) {
                    //we need to add it to map
                    log("add " + newObject.getTitle());
                    putObject(newObject);

                    //add to map if map is set otherwise it will be added when map is set
                    if (mMap != null) {
                        newObject.addToMap(mMap);
                    }
                } else {
                    //update object
                    log("update " + newObject.getTitle());
                    oldObject.Update(newObject);
                }
            }
        });
    }

    public void removeObject(final GameObject.GameObjectType type, final long id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<Long, GameObject> typeMap = mObjectMap.get(type);

                if (typeMap == null) {
                    return;
                }

                GameObject removeObject = typeMap.get(id);

                if (removeObject == null) {
                    return;
                }

                // The entry leaves the table and then its marker is removed; a missing type or id
                // ends the task with no effect.
                typeMap.remove(id);
                removeObject.removeMarker();
            }
        });
    }

    public void findObjectAndApplyAction(final GameObject.GameObjectType type, final long id, final MapActionCallback action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<Long, GameObject> typeMap = mObjectMap.get(type);

                if (typeMap == null) {
                    return;
                }

                GameObject foundObject = typeMap.get(id);

                if (foundObject == null) {
                    return;
                }

                // The callback runs on the handler thread and only when the object exists;
                // otherwise the request is silently dropped.
                action.applyAction(foundObject);
            }
        });
    }

    public void removeByType(final GameObject.GameObjectType type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("removeType " + type.name());
                Map<Long, GameObject> typeMap = mObjectMap.get(type);

                if (typeMap == null) {
                    return;
                }

                // Markers are removed before the type's map is discarded, since afterwards the
                // objects could no longer be reached from here.
                for (GameObject object : typeMap.values()) {
                    if (object != null) {
                        object.removeMarker();
                    }
                }

                mObjectMap.remove(type);
            }
        });
    }

    public void removeAllBuilding() {
        removeByType(GameObject.GameObjectType.Building);
    }

    /**
     * Runs directly on the caller's thread rather than through the handler. Objects stored before
     * this call are drawn here across every type, while objects added later are drawn by addObject
     * as they are stored.
     */
    public void setMap(GoogleMap map) {
        log("setMap");
        mMap = map;

        for (GameObject.GameObjectType type : GameObject.GameObjectType.values()) {
            Map<Long, GameObject> objectList = mObjectMap.get(type);

            //check we have already items in container to add
            if (objectList != null) {
                for (GameObject gameObject : objectList.values()) {
                    if (gameObject != null) {
                        gameObject.addToMap(map);
                    }
                }
            }
        }
    }

    public void setDebug(boolean debug) {
        MapGameManager.debug = debug;
    }

    private static void log(String message) {
        if (debug) {
            Log.d("MapGameManager", message);
        }
    }

    public void clear() {
        // Each removeByType call posts its own task, and the map clear below is posted after them,
        // so the handler runs it only once every type's markers have been removed.
        GameObject.GameObjectType[] types = GameObject.GameObjectType.values();

        for (GameObject.GameObjectType type : types) {
            removeByType(type);
        }

        if (mMap != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mMap.clear();

                    System.gc();
                }
            });
        }
    }

    public void clear(String[] types) {
        for (String type : types) {
            // Names that fromString can't map give null and are skipped.
            GameObject.GameObjectType parsedType = GameObject.GameObjectType.fromString(type);

            if (parsedType != null) {
                this.removeByType(parsedType);
            }
        }

        System.gc();
    }


    public interface MapActionCallback {
        void applyAction(GameObject object);
    }
}
