/*
 * Shows the migration popup at most once for each recommended version when the installed app
 * version is lower.
 */
package de.welsatra.leitstellenspiel.v2

import android.app.Activity
import android.content.Context

class MigrationHelper
{
    companion object {
        fun showMigrationPopupIfNeeded(act: Activity)
        {
            // show the migration popup once if the installed version is older than the recommended one

            var appVersion = AppVersion.fromAndroidVersion()
            var recommendedVersion = EnabledFeatures.recommendedAppVersion
            var preferences = act.getSharedPreferences(act.getString(R.string.main_sharedpref), Context.MODE_PRIVATE)

            if (appVersion != null && recommendedVersion != null) {

                // The flag key is the recommended version's string, so raising the recommended
                // version makes a new key and shows the popup again; a null version on either side
                // skips everything.
                if (appVersion.isLess(recommendedVersion) && !preferences.getBoolean(recommendedVersion.toString(), false)) {


                    AlertService.showMigrationPopup(act)

                    preferences.edit().apply() {
                        putBoolean(recommendedVersion.toString(), true)
                        apply()
                    }
                }
            }
        }
    }
}
