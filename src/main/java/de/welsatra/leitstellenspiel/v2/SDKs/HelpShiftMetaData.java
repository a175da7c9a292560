/*
 * Holds player details and turns them into the nested maps that Helpshift takes as custom issue
 * fields. Setters fill the fields one at a time in any order, and toCustomIssueFields reads them
 * all each time it is called, so later setter calls show up in the next config built. putField
 * drops values that are still null.
 */
package de.welsatra.leitstellenspiel.v2.SDKs;

import java.util.HashMap;
import java.util.Map;

/**
 * Player details sent with a support conversation. Values stay null until the page reports them.
 */
public class HelpShiftMetaData {
    private String server;
    /**
     * A boxed Long rather than a long, so an id never set stays null and is left out instead of
     * being sent as 0.
     */
    private Long userId;
    private String userEmail;
    private String userName;
    private Long allianceId;
    private String allianceName;

    public void setServer(String server) {
        this.server = server;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAllianceId(long allianceId) {
        this.allianceId = allianceId;
    }

    public void setAllianceName(String allianceName) {
        this.allianceName = allianceName;
    }

    /**
     * The known values as custom issue fields, each a map of "type" and "value". Unset values
     * are left out.
     */
    Map<String, Object> toCustomIssueFields() {
        Map<String, Object> fields = new HashMap<>();
        putField(fields, "server", "singleline", server);
        putField(fields, "user_id", "number", userId);
        putField(fields, "user_email", "singleline", userEmail);
        putField(fields, "user_name", "singleline", userName);
        putField(fields, "alliance_id", "number", allianceId);
        putField(fields, "alliance_name", "singleline", allianceName);
        return fields;
    }

    private static void putField(Map<String, Object> fields, String key, String type, Object value) {
        // With only setServer called, the result holds the single key "server"; every other field
        // is skipped here.
        if (value == null) return;
        Map<String, String> field = new HashMap<>();
        field.put("type", type);
        // Numbers go out as text as well: a user id of 42 becomes {type=number, value="42"}.
        field.put("value", value.toString());
        fields.put(key, field);
    }
}
