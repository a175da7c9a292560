/*
 * Lists the map display choices, each with a stored integer and a string resource name for its
 * title. The companion maps stored integers back to choices and decides whether the web map is
 * used.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context

enum class MapStatus(private val value: Int, private val locaKey: String) {
    NATIVE(2, "MapSettings_MapVariant_Native"),
    FOLLOW_SERVER(0, "MapSettings_MapVariant_FollowServer");

    fun intValue(): Int = value

    fun getTitle(ctx: Context): String {
        // If no string resource has this name, the key is shown in brackets, such as
        // "[MapSettings_MapVariant_Native]".
        val resId = ctx.resources.getIdentifier(locaKey, "string", ctx.packageName)
        return if (resId != 0) {
            ctx.getString(resId)
        } else {
            "[$locaKey]"
        }
    }

    /**
     * Returns the position in toArray order, so NATIVE gives 0 and FOLLOW_SERVER gives 1.
     */
    fun positionOf(): Int? {
        val indexes = MapStatus.toArray()
        for ((index, e) in indexes.withIndex()) {
            if (e == this) {
                return index
            }
        }
        return null
    }

    companion object {
        fun toArray(): Array<MapStatus> = arrayOf(NATIVE, FOLLOW_SERVER)

        fun fromInt(value: Int): MapStatus {
            // Unknown values, such as 1, fall back to FOLLOW_SERVER.
            return MapStatus.entries.find { it.intValue() == value } ?: FOLLOW_SERVER
        }

        fun shouldUseWebMap(ctx: Context): Boolean {
            val status = SharedPreferencesHelper.getWebMapStatus(ctx)
            val isFeatureEnabled = EnabledFeatures.enabledWebMap
            // The web map needs the feature flag on and a stored status other than NATIVE.
            return status != NATIVE && isFeatureEnabled
        }
    }
}
