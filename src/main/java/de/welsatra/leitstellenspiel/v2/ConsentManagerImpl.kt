/*
 * Exposes one shared XyConsentManager through static calls that Java can use, and forwards results
 * of consent gathering and the privacy form to a listener interface.
 */
package de.welsatra.leitstellenspiel.v2

import android.app.Activity
import android.content.Context
import com.dorrefen.xyconsent.XyConsentGatheringCompleteListener
import com.dorrefen.xyconsent.XyConsentInfo
import com.dorrefen.xyconsent.XyConsentManager
import kotlin.jvm.JvmStatic

object ConsentManagerImpl {
    /**
     * Set only by init. Any other method called before init throws
     * UninitializedPropertyAccessException, and a second init replaces the manager.
     */
    private lateinit var consentManager: XyConsentManager

    @JvmStatic
    fun init(ctx: Context) {
        consentManager = XyConsentManager(ctx)
    }

    @JvmStatic
    fun getConsentInfo(): XyConsentInfo {
        return consentManager.getConsentInfo()
    }

    @JvmStatic
    fun gatherConsent(activity: Activity, listener: XyConsentGatheringCompleteListener) {
        // The Kotlin lambda is adapted to the listener, which receives the error unchanged.
        consentManager.gatherConsent(activity) { error ->
            listener.onConsentGatheringComplete(error)
        }
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: XyConsentGatheringCompleteListener) {
        consentManager.showPrivacyOptionsForm(activity) { error ->
            listener.onConsentGatheringComplete(error)
        }
    }
}
