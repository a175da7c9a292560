/*
 * Names the five logged-in sections, each paired with a string value and a button id, with a
 * lookup from the string back to the constant.
 */
package de.welsatra.leitstellenspiel.v2;

public enum LoggedInSegments {
    Map("map"),
    Missions("missions"),
    Buildings("buildings"),
    Chat("chat"),
    Radio("radio");

    private String jsValue;
    LoggedInSegments(String jsValue ) {
        this.jsValue = jsValue;
    }

    public String getJSValue(){
        return this.jsValue;
    }

    /**
     * Every constant has a case, so the trailing 0 is reached only for a constant added without
     * one.
     */
    public int getButtonId(){
        switch (this) {
            case Map:
                return R.id.logged_in_btn_map;
            case Missions:
                return R.id.logged_in_btn_mission;
            case Buildings:
                return R.id.logged_in_btn_buildings;
            case Chat:
                return R.id.logged_in_btn_chat;
            case Radio:
                return R.id.logged_in_btn_radio;
        }

        return 0;
    }

    /**
     * Matches case-sensitively against the stored strings and returns null for null or any unknown
     * value, e.g. "map" gives Map but "Map" gives null.
     */
    public static LoggedInSegments fromJSValue(String jsValue) {
        if (jsValue == null) {
            return null;
        }

        for (LoggedInSegments value : LoggedInSegments.values()) {
            if (value.jsValue.equals(jsValue)) {
                return value;
            }
        }

        return null;
    }
}
