/*
 * Holds beta feature flags and load values read from a JSON object, and is built only through
 * fromJson.
 */
package de.welsatra.leitstellenspiel.v2

import org.json.simple.JSONObject

class BetaConfig private constructor(
    val newAsyncApproach: Boolean?,
    val betaPoi: Boolean?,
    val buildingsAsyncLoad: Long?,
    val missionsAsyncLoad: Long?
) {
    companion object {
        @JvmStatic
        fun fromJson(beta: JSONObject?): BetaConfig? {
            // A null object yields null rather than a config with every field empty.
            if (beta == null) return null

            // Each value is read by its snake_case key through JsonUtils and passed to the
            // constructor as returned, null included.
            val newAsyncApproach = JsonUtils.GetBooleanByKey("new_async_approach", beta)
            val betaPoi = JsonUtils.GetBooleanByKey("beta_poi", beta)
            val buildingsAsyncLoad = JsonUtils.GetLongByKey("buildings_async_load", beta)
            val missionsAsyncLoad = JsonUtils.GetLongByKey("missions_async_load", beta)
            return BetaConfig(newAsyncApproach, betaPoi, buildingsAsyncLoad, missionsAsyncLoad)
        }
    }
}
