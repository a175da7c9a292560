/*
 * Holds the list of push notification settings parsed from a JSON object's "notification_settings"
 * array and writes them back under the same key, so a parse followed by toJSON round-trips the
 * list.
 */
package de.welsatra.leitstellenspiel.v2

import org.json.JSONArray
import org.json.JSONObject

class PushSettings(json: JSONObject) {

    private var items: ArrayList<PushSettingsItem>

    init {
        this.items = ArrayList<PushSettingsItem>()
        // A missing or non-array value leaves the list empty; a non-object element makes
        // getJSONObject throw to the caller.
        val jsonArray = json.optJSONArray("notification_settings")
        if (jsonArray != null) {
            val length = jsonArray.length()
            for (i in 0 until length) {
                val singleItem = jsonArray.getJSONObject(i)
                this.items.add(PushSettingsItem(singleItem))
            }
        }
    }


    fun size(): Int {
        return items.size
    }

    operator fun get(index: Int): PushSettingsItem? {
        // Indices at or past the end give null rather than throwing; negative indices are not
        // checked.
        if(index >= items.size) {
            return null;
        }

        return items.get(index);
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()
        val jsonArray = JSONArray()

        items.forEach {
            val itemJson = it.toJSON()
            jsonArray.put(itemJson)
        }

        json.put("notification_settings", jsonArray)
        return json
    }

    fun toJSONString(): String {
        return this.toJSON().toString()
    }
}
