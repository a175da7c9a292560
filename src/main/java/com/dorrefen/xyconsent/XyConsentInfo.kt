/*
 * Holds one snapshot of ad consent and decides from it whether ads may run. adsAllowed picks which
 * flag counts by policy, and isKnownAdConsentDenied builds on it.
 */
package com.dorrefen.xyconsent

/**
 * Runtime consent status snapshot.
 */
data class XyConsentInfo(
    val canShowAds: Boolean,
    val canShowPolicyRestrictedAds: Boolean,
    val consentState: XyConsentState,
    val consentPolicy: XyConsentPolicy = XyConsentPolicy.FALLBACK,
    val showPrivacyForm: Boolean,
) {
    fun adsAllowed(): Boolean =
        when (consentPolicy) {
            XyConsentPolicy.NO_POLICY -> canShowAds
            // Only GDPR and US use the restricted flag. For example, GDPR with canShowAds true but
            // canShowPolicyRestrictedAds false gives false.
            XyConsentPolicy.GDPR,
            XyConsentPolicy.US,
            -> canShowPolicyRestrictedAds
            XyConsentPolicy.FALLBACK -> canShowAds
        }

    /**
     * Is false for UNKNOWN even though unknown() makes adsAllowed false, so a default snapshot
     * reads as undecided rather than denied.
     */
    val isKnownAdConsentDenied: Boolean
        get() = consentState != XyConsentState.UNKNOWN && !adsAllowed()

    companion object {
        fun unknown(): XyConsentInfo =
            XyConsentInfo(
                canShowAds = false,
                canShowPolicyRestrictedAds = false,
                consentState = XyConsentState.UNKNOWN,
                consentPolicy = XyConsentPolicy.FALLBACK,
                showPrivacyForm = false,
            )
    }
}
