/*
 * Lists the setting entries, each tagged with a raw index and given a localized title read from
 * string resources through a Context.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context

enum class SettingsEntires(val rawIndex: Int) {
    APPS_FLYER_3RD_PARTY(0),
    ;

    companion object {
        val allEntires = listOf(
            APPS_FLYER_3RD_PARTY
        )
    }

    fun localizedTitle(context: Context): String {
        return when (this) {
            APPS_FLYER_3RD_PARTY -> context.getString(R.string.opt_out_from_third_party_tracking)
        }
    }
}
