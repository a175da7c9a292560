/*
 * One building type read from a JSON object: type, display name and range in kilometres. It also
 * has a checkbox state that starts off and changes only through setState.
 */
package de.welsatra.leitstellenspiel.v2

import org.json.JSONObject

class BuildingRadiusViewModelItem {

    var buildingType: Int = -1
    var title: String = ""
    var range: Int
    private var state: Boolean

    constructor(json: JSONObject) {
        // Missing keys fall back to type -1, an empty title and range 0.
        this.buildingType = json.optInt(JSON_BUILDING_TYPE_KEY, -1)
        this.title = json.optString(JSON_DISPLAY_NAME_KEY, "")
        this.range = json.optInt(JSON_RANGE_KM_KEY, 0)
        this.state = false
    }

    fun getState(): Boolean {
        return state
    }

    fun setState(state: Boolean) {
        this.state = state
    }

    companion object {
        private const val JSON_BUILDING_TYPE_KEY = "building_type"
        private const val JSON_DISPLAY_NAME_KEY = "display_name"
        private const val JSON_RANGE_KM_KEY = "range_km"
        private const val JSON_CAN_GENERATE_MISSIONS = "can_generate_missions"

        public fun constructItem(json: JSONObject): BuildingRadiusViewModelItem? {
            // Entries without a true can_generate_missions flag give null, and
            // BuildingRadiusViewModel.fromJSON leaves them out.
            if (json.optBoolean(JSON_CAN_GENERATE_MISSIONS, false) == false) {
                return null
            }

            return BuildingRadiusViewModelItem(json)
        }
    }
}
