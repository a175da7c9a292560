/*
 * Model for one alliance event size, built only through CreateByJson from a json-simple object. It
 * keeps the id, the caption as its name, and the latitude and longitude ranges. The source JSON is
 * stored and returned by getJson. The setters change the parsed fields but never the stored JSON,
 * so the two can drift apart.
 */
package de.welsatra.leitstellenspiel.v2.Model;

import org.json.simple.JSONObject;

public class AllianceEventSize {
    private final JSONObject json;
    private long id;
    private String name;
    private double rangeLatitude;
    private double rangeLongitude;

    private AllianceEventSize(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns null for null or non-object input. The casts expect json-simple types: id must be a
     * Long and the ranges must be Doubles. For example, a range written as 1 instead of 1.0 parses
     * as a Long and throws ClassCastException, and a missing id throws NullPointerException when
     * it is unboxed.
     */
    public static AllianceEventSize CreateByJson(Object properties) {
        if(properties != null && properties instanceof JSONObject) {
            JSONObject json = (JSONObject)properties;
            AllianceEventSize size = new AllianceEventSize(json);

            size.id = (long) json.get("id");
            size.name = (String)json.get("caption");
            size.rangeLatitude = (double)json.get("range_latitude");
            size.rangeLongitude = (double)json.get("range_longitude");

            return size;
        }

        return null;
    }

    public double getRangeLatitude() {
        return rangeLatitude;
    }

    public void setRangeLatitude(double rangeLatitude) {
        this.rangeLatitude = rangeLatitude;
    }

    public double getRangeLongitude() {
        return rangeLongitude;
    }

    public void setRangeLongitude(double rangeLongitude) {
        this.rangeLongitude = rangeLongitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public JSONObject getJson() {
        return json;
    }
}
