/*
 * Static helpers that read typed values from json-simple objects which are passed in as plain
 * Object. Each method first checks for a JSONObject and otherwise returns a fixed fallback value.
 * Whole numbers come from the parser as Long, so the integer and long readers work from Long
 * values. The id and image helpers build on the string and long readers.
 */
package de.welsatra.leitstellenspiel.v2;

import com.google.android.gms.maps.model.LatLng;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonUtils {

    /**
     * Returns null for a non-JSONObject, a missing key, or a value that is neither a Long, as the
     * parser gives whole numbers, nor an Integer.
     */
    public static Integer GetIntByKey(String key, Object map)
    {
        try {
            // null and any non-map input both fail this check.
            if (!(map instanceof JSONObject))
                return null;

            Object value = ((JSONObject) map).get(key);
            if (value == null)
                return null;

            // intValue keeps only the low 32 bits, for example 4294967297L becomes 1.
            if (value instanceof Long)
                return ((Long) value).intValue();
            // An Integer passes this cast; a Double such as 2.5 or a String such as "3" throws
            // ClassCastException, which the catch below turns into null.
            return (Integer) value;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static LatLng GetLatLag(Object map)
    {
        if (map != null && (map instanceof JSONObject))
        {
            // MAX_VALUE marks a coordinate as not found, so a LatLng is built only when both keys
            // hold numbers; for example {"latitude":52.5} alone gives null.
            double lat = Double.MAX_VALUE;
            double lng = Double.MAX_VALUE;

            JSONObject jsonMap = (JSONObject)map;

            Object latObj = jsonMap.get("latitude");
            // Checking Number accepts both Long and Double, so a whole-number coordinate such as
            // 10 is read as 10.0.
            if (latObj instanceof Number)
                lat = ((Number)latObj).doubleValue();

            Object lngObj = jsonMap.get("longitude");
            if (lngObj instanceof Number)
                lng = ((Number)lngObj).doubleValue();

            if (lat != Double.MAX_VALUE && lng != Double.MAX_VALUE)
            {
                return new LatLng(lat, lng);
            }
        }

        return null;
    }

    public static boolean GetBooleanByKey(String key, Object map)
    {
        if (map != null && (map instanceof JSONObject))
        {
            // Precondition: the key must hold a Boolean; a missing key gives null, and unboxing
            // that null throws NullPointerException.
            return (Boolean)((JSONObject)map).get(key);
        }
        return false;
    }

    public static boolean GetBooleanByKeyOrDefault(String key, Object map, boolean defaultValue)
    {
        if (map != null && (map instanceof JSONObject))
        {
            JSONObject jsonMap = (JSONObject)map;
            // The default applies only when the key is absent, not when the key is present with a
            // value.
            if (jsonMap.containsKey(key))
                return (Boolean)jsonMap.get(key);

            return defaultValue;
        }
        return false;
    }

    public static String GetStringByKey(String key, Object map){

        if(map != null && (map instanceof JSONObject)) {
            // A value that is not a String throws ClassCastException; a missing key gives null.
            return (String)((JSONObject) map).get(key);
        }
        return null;
    }

    public static String GetStringByKeyOrDefault(String key, Object map, String defaultValue){

        if(map != null && (map instanceof JSONObject)) {
            JSONObject jsonMap = (JSONObject)map;
            if (jsonMap.containsKey(key))
                return (String)jsonMap.get(key);

            return defaultValue;
        }
        return null;
    }

    /**
     * A null map, or a missing or null value, yields -1.
     */
    public static long GetLongByKey(String key, Object map) {

        if(map != null && (map instanceof JSONObject) && ((JSONObject) map).get(key) != null) {
            return (Long) ((JSONObject) map).get(key);
        }
        return -1;
    }


    public static long GetLongByKeyOrDefault(String key, Object map, long defaultValue) {
        if (map != null && (map instanceof JSONObject)) {
            JSONObject jsonMap = (JSONObject) map;
            if (jsonMap.containsKey(key)) {
                // The value must be a Long; a fractional number such as 1.5 comes in as Double and
                // this cast throws.
                return (Long) jsonMap.get(key);
            }
            return defaultValue;
        }
        return -1;
    }

    public static Long GetLongByKeyOrNull(String key, Object map) {

        if (map != null && (map instanceof JSONObject)) {
            JSONObject jsonMap = (JSONObject) map;
            if (jsonMap.containsKey(key)) {
                return ((Long) jsonMap.get(key)).longValue();
            }
            return null;
        }
        return -1L;
    }

    public static String[] GetStringArrayByKey(String key, Object map){
        if(map != null && (map instanceof JSONObject)) {
            JSONObject jsonMap = (JSONObject)map;
            try {
                // A missing key makes array null, and a non-String element makes toArray throw;
                // both exceptions are caught and return null.
                JSONArray array = (JSONArray) jsonMap.get(key);
                return (String[]) array.toArray(new String[0]);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public static long GetIdFromJson(Object map){

        // Reads "id" as a number, so it returns -1 when there is no map or no id.
        return GetLongByKey("id", map);
    }

    /**
     * Reads "id" as a string, for example "42" becomes 42; a non-numeric string throws
     * NumberFormatException to the caller.
     */
    public static long GetStringIdFromJson(Object map) {
        String id_string = GetStringByKey("id", map);

        if(id_string == null)
        {
            return -1;
        }

        return Long.parseLong(id_string);
    }

    /**
     * Returns Utils.preLoadImage's result for "app_icon_path", and false when the object or the
     * path is missing.
     */
    public static boolean PreLoadImages(JSONObject object){
        if(object == null)
        {
            return false;
        }

        String imagePath = JsonUtils.GetStringByKey("app_icon_path", object);
        if(imagePath != null)
        {
            return Utils.preLoadImage(imagePath);
        }
        else
        {
            return false;
        }
    }
}
