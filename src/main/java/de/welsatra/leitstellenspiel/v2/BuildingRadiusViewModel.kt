/*
 * Ordered list of building-radius items parsed from a JSON array. It offers index access that
 * returns null past the end and a filter for items whose state is on.
 */
package de.welsatra.leitstellenspiel.v2

import org.json.JSONArray

class BuildingRadiusViewModel {
    var items: ArrayList<BuildingRadiusViewModelItem> = ArrayList()

    public fun size(): Int {
        return items.size
    }

    public fun isEmpty(): Boolean {
        return this.size() == 0
    }

    public fun get(index: Int): BuildingRadiusViewModelItem? {
        if (index >= items.size) return null
        return items[index]
    }

    companion object {
        public fun fromJSON(jsonString: String): BuildingRadiusViewModel? {
            // Malformed JSON or a non-object element throws JSONException out of fromJSON. Entries
            // that constructItem rejects are dropped, so size can be less than the array length.
            var array = JSONArray(jsonString)
            var viewModel = BuildingRadiusViewModel()

            (0 until array.length()).forEach { i ->
                run {
                    var json = array.getJSONObject(i)
                    var item = BuildingRadiusViewModelItem.constructItem(json)

                    if (item != null) {
                        viewModel.items.add(item)
                    }
                }
            }

            return viewModel
        }
    }

    /**
     * Returns a new list in item order. Example: states on, off, on give the first and third
     * items.
     */
    public fun getAllActiveRadiuses(): List<BuildingRadiusViewModelItem> {
        var activeItems = ArrayList<BuildingRadiusViewModelItem>()

        for (item in this.items) {
            if (item.getState()) {
                activeItems.add(item)
            }
        }

        return activeItems
    }
}
