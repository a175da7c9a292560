/*
 * Picks service URLs from SupportSystem's SupportSettings according to fixed flavor checks. As
 * written, isMC is true while isDesktopMC and isPC are false. So getRoutingServiceURL returns the
 * MC routing URL and getDispatcherURL returns the base dispatcher URL. isMCFamily is true and
 * isDesktopMCAndRunsOnDesktop is false.
 */
package de.welsatra.leitstellenspiel.v2

import android.content.Context

import de.welsatra.common.SupportSettings
import de.welsatra.common.SupportSystem

class FlavorHelper {

    companion object {
        fun getRoutingServiceURL(context: Context): String? {
            val supportSettings: SupportSettings = SupportSystem.getSupportSettings(context)
            // Checks run in the order MC, desktop MC, PC, and the first true one decides. With
            // none true the result is null.
            if (isMC()) return supportSettings.getRoutingServiceURLMC()
            if (isDesktopMC()) return supportSettings.getRoutingServiceURLMC()
            if (isPC()) return supportSettings.getRoutingServiceURLPC()
            return null
        }

        fun getDispatcherURL(context: Context): String? {
            val supportSettings: SupportSettings = SupportSystem.getSupportSettings(context)
            if (isMC()) return supportSettings.getBaseDispatcherURL()
            if (isDesktopMC()) return supportSettings.getBaseDispatcherURL()
            if (isPC()) return supportSettings.getBaseDispatcherURL()
            return null
        }

        fun isMCFamily(): Boolean {
            return isMC() || isDesktopMC()
        }

        fun isMC(): Boolean {
            return true
        }

        fun isDesktopMC(): Boolean {
            return false
        }

        fun isDesktopMCAndRunsOnDesktop(): Boolean {
            // The && stops at isDesktopMC, so the package manager is queried only when that
            // returns true.
            return isDesktopMC() && isDesktopEnvironment()
        }

        fun isPC(): Boolean {
            return false
        }

        fun isDesktopEnvironment(): Boolean {
            // True when the device reports this system feature, queried through the application
            // context from MainApplication.
            return MainApplication.getAppContext().getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
        }
    }
}
