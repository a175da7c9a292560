package de.welsatra.leitstellenspiel.v2

import org.json.JSONObject

/**
 * One entry of "notification_settings". The server's object is kept whole, so toJSON sends back
 * every key it sent, with "enabled" set to the current state.
 */
class PushSettingsItem(private val json: JSONObject) {
    val title: String = json.optString("title")
    var isEnabled: Boolean = json.optBoolean("enabled", false)

    fun toJSON(): JSONObject {
        json.put("enabled", isEnabled)
        return json
    }
}
