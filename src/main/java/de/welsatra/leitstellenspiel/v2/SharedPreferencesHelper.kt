/*
 * Reads and writes app settings in one private SharedPreferences file whose name comes from a
 * string resource. Most accessors reach that file through the application context, while the map
 * appearance and web map status accessors use a Context passed in by the caller. Writes go through
 * apply, so they are committed in the background.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context

class SharedPreferencesHelper {
    companion object {
        /**
         * Key under which the opt-out flag is stored; the getter and setter both use it.
         */
        private const val OptOut = "APPS_FLYER_OPT_OUT_NEW"

        /**
         * Returns false when no opt-out has ever been stored.
         */
        fun getAppsFlyerOptOut(): Boolean {
            return MainApplication.getAppContext().getSharedPreferences(
                MainApplication.getAppContext().getString(R.string.main_sharedpref), Context.MODE_PRIVATE).getBoolean(
                OptOut,
                false
            )
        }

        fun setAppsFlyerOptOut(value: Boolean) {
            val editor = MainApplication.getAppContext().getSharedPreferences(
                MainApplication.getAppContext().getString(R.string.main_sharedpref), Context.MODE_PRIVATE).edit()
            editor.putBoolean(OptOut, value)
            editor.apply()
        }

        // Returns -1 when no context is given or no value is stored
        fun getMapAppearance(ctx: Context?): Int {
            return ctx?.getSharedPreferences(ctx.getString(R.string.main_sharedpref), Context.MODE_PRIVATE)
                ?.getInt("MapAppearance", -1) ?: -1
        }

        fun setMapAppearance(ctx: Context, value: Int) {
            val editor =
                ctx.getSharedPreferences(ctx.getString(R.string.main_sharedpref), Context.MODE_PRIVATE).edit()
            editor.putInt("MapAppearance", value)
            editor.apply()
        }

        /**
         * Only ever stores true; nothing here clears the flag again.
         */
        fun setGDPRRequested() = putBoolean("GDPR_REQUESTED", true)

        fun setAdTrackingPermission(value: Boolean) = putBoolean("AD_TRACKING_PERMISSION", value)

        fun setUserDataPermission(value: Boolean) = putBoolean("USER_DATA_PERMISSION", value)

        // Nothing stored reads as 0, FOLLOW_SERVER
        fun getWebMapStatus(ctx: Context): MapStatus = MapStatus.fromInt(
            ctx.getSharedPreferences(ctx.getString(R.string.main_sharedpref), Context.MODE_PRIVATE).getInt("WebMapStatus", 0))

        /**
         * Shared by the three permission setters; each call opens an editor, writes one key and
         * applies it.
         */
        private fun putBoolean(key: String, value: Boolean) = MainApplication.getAppContext().getSharedPreferences(
            MainApplication.getAppContext().getString(R.string.main_sharedpref), Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }


}
