/*
 * Drives the consent flow over Google's UMP SDK and turns its state into XyConsentInfo snapshots.
 * gatherConsent must finish a successful consent info update before showPrivacyOptionsForm does
 * anything; until then getConsentInfo returns unknown(). Once synced, policy detection and the
 * GDPR or US parsers set the ad flags. reset and dispose share the disposed and consentSynced
 * flags with the async UMP callbacks, which check disposed before reporting.
 */
package com.dorrefen.xyconsent

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.dorrefen.xyconsent.internal.XyConsentPolicyDetector
import com.dorrefen.xyconsent.internal.XyGdprConsentParser
import com.dorrefen.xyconsent.internal.XyUsPrivacyConsentParser

/**
 * Wraps Google UMP consent lifecycle and exposes app-friendly consent state.
 */
class XyConsentManager(
    context: Context,
    private val debugConfig: XyConsentDebugConfig? = null,
) {
    private val appContext = context.applicationContext
    private var consentInformation: ConsentInformation? = UserMessagingPlatform.getConsentInformation(appContext)
    private var disposed: Boolean = false
    /**
     * Set only in the success callback of gatherConsent and cleared by reset and dispose. It gates
     * both showPrivacyOptionsForm and getConsentInfo.
     */
    private var consentSynced: Boolean = false

    init {
        // Runs once at construction, before any gatherConsent, so debug runs start from cleared
        // consent info.
        if (debugConfig != null && debugConfig.resetConsentInfoOnInit) {
            consentInformation?.reset()
        }
    }

    val isConsentSynced: Boolean
        get() = consentSynced

    fun gatherConsent(
        activity: Activity,
        listener: XyConsentGatheringCompleteListener,
    ) {
        // After dispose this returns without ever invoking listener.
        if (disposed) return
        val info = consentInformation
        if (info == null) {
            listener.onConsentGatheringComplete(null)
            return
        }

        val requestParams = buildConsentRequestParameters(activity)
        info.requestConsentInfoUpdate(
            activity,
            requestParams,
            {
                if (!disposed) {
                    // Marked synced before the form is loaded, so getConsentInfo reflects the
                    // updated status while the form is open or if it fails.
                    consentSynced = true
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                        if (disposed) return@loadAndShowConsentFormIfRequired
                        listener.onConsentGatheringComplete(formError)
                    }
                }
            },
            { error ->
                if (!disposed) {
                    listener.onConsentGatheringComplete(error)
                }
            },
        )
    }

    fun showPrivacyOptionsForm(
        activity: Activity,
        listener: ConsentForm.OnConsentFormDismissedListener,
    ) {
        // Returns without calling listener until a consent update has succeeded.
        if (disposed || !consentSynced) {
            return
        }
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            if (disposed) return@showPrivacyOptionsForm
            listener.onConsentFormDismissed(formError)
        }
    }

    /**
     * Checks run in order. REQUIRED status always denies ads. A known status with canRequestAds
     * consults the policy. Everything else gives an UNKNOWN snapshot. showPrivacyForm is filled in
     * all three cases.
     */
    fun getConsentInfo(): XyConsentInfo {
        val info = consentInformation ?: return XyConsentInfo.unknown()
        if (disposed || !consentSynced) {
            return XyConsentInfo.unknown()
        }

        val showPrivacy = isPrivacyFormRequired()
        val status = info.consentStatus
        val canRequestAds = info.canRequestAds()

        if (status == ConsentInformation.ConsentStatus.REQUIRED) {
            return XyConsentInfo(
                canShowAds = false,
                canShowPolicyRestrictedAds = false,
                consentState = XyConsentState.REQUIRED,
                consentPolicy = XyConsentPolicy.FALLBACK,
                showPrivacyForm = showPrivacy,
            )
        }

        // Example: OBTAINED with canRequestAds, GDPR detected and the parser returning false gives
        // both flags false. So adsAllowed is false and isKnownAdConsentDenied is true.
        if (status != ConsentInformation.ConsentStatus.UNKNOWN && canRequestAds) {
            val consentPolicy = XyConsentPolicyDetector.detect(appContext)
            val personalized = when (consentPolicy) {
                XyConsentPolicy.GDPR -> XyGdprConsentParser.isPersonalizedAllowed(appContext)
                XyConsentPolicy.US -> XyUsPrivacyConsentParser.isPersonalizedAllowed(appContext)
                XyConsentPolicy.NO_POLICY -> false
                XyConsentPolicy.FALLBACK -> false
            }
            // Policies without a parser allow ads but never policy-restricted ads, so a NO_POLICY
            // snapshot has canShowAds true and canShowPolicyRestrictedAds false.
            val canShowAds = when (consentPolicy) {
                XyConsentPolicy.NO_POLICY -> true
                XyConsentPolicy.FALLBACK -> true
                XyConsentPolicy.GDPR -> personalized
                XyConsentPolicy.US -> personalized
            }
            return XyConsentInfo(
                canShowAds = canShowAds,
                canShowPolicyRestrictedAds = personalized,
                consentState = when (status) {
                    // REQUIRED and UNKNOWN were excluded above, so this maps the remaining UMP
                    // statuses.
                    ConsentInformation.ConsentStatus.NOT_REQUIRED -> XyConsentState.NOT_REQUIRED
                    ConsentInformation.ConsentStatus.OBTAINED -> XyConsentState.OBTAINED
                    else -> XyConsentState.UNKNOWN
                },
                consentPolicy = consentPolicy,
                showPrivacyForm = showPrivacy,
            )
        }

        // Reached for UNKNOWN status, or for a known status where canRequestAds is false.
        return XyConsentInfo(
            canShowAds = false,
            canShowPolicyRestrictedAds = false,
            consentState = XyConsentState.UNKNOWN,
            consentPolicy = XyConsentPolicy.FALLBACK,
            showPrivacyForm = showPrivacy,
        )
    }

    /**
     * Clears stored UMP consent and requires another successful gatherConsent before
     * getConsentInfo reports anything but unknown. disposed is left unchanged.
     */
    fun reset() {
        consentInformation?.reset()
        consentSynced = false
    }

    fun dispose() {
        // Pending UMP callbacks check disposed and drop their results, so listeners passed earlier
        // are not called.
        disposed = true
        consentSynced = false
        consentInformation = null
    }

    private fun isPrivacyFormRequired(): Boolean =
        consentInformation?.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    private fun buildConsentRequestParameters(activity: Activity): ConsentRequestParameters {
        // With no config, or with ignoreDebugPayload set, the request carries no debug settings,
        // so test IDs and geography are ignored.
        val config = debugConfig ?: return ConsentRequestParameters.Builder().build()
        if (config.ignoreDebugPayload) {
            return ConsentRequestParameters.Builder().build()
        }

        val debugSettingsBuilder = ConsentDebugSettings.Builder(activity)
        config.testDeviceHashedIds.forEach { hashedId ->
            if (hashedId.isNotBlank()) {
                debugSettingsBuilder.addTestDeviceHashedId(hashedId)
            }
        }

        // DISABLED leaves the builder's default geography. Each other mode maps onto its UMP debug
        // geography.
        when (config.geography) {
            XyConsentDebugGeography.DISABLED -> {
                // No geography override.
            }
            XyConsentDebugGeography.EEA ->
                debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            XyConsentDebugGeography.NOT_EEA ->
                debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA)
            XyConsentDebugGeography.REGULATED_US_STATE ->
                debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE)
        }
        return ConsentRequestParameters.Builder()
            .setConsentDebugSettings(debugSettingsBuilder.build())
            .build()
    }

}
