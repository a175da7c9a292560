/*
 * Picks a consent policy from IAB keys in the default shared preferences. TCF keys signal GDPR and
 * GPP keys signal US privacy.
 */
package com.dorrefen.xyconsent.internal

import android.content.Context
import android.preference.PreferenceManager
import com.dorrefen.xyconsent.XyConsentPolicy

internal object XyConsentPolicyDetector {

    fun detect(context: Context): XyConsentPolicy {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val tcString = prefs.getString("IABTCF_TCString", null)
        val tcfPurposeConsents = prefs.getString("IABTCF_PurposeConsents", null)
        val gppSid = prefs.getString("IABGPP_GppSID", null)
        val gppString = prefs.getString("IABGPP_HDR_GppString", null)

        // A key counts only if it is present and not blank, and either key of a group is enough.
        val hasGdpr = !tcString.isNullOrBlank() || !tcfPurposeConsents.isNullOrBlank()
        val hasUsPrivacy = !gppSid.isNullOrBlank() || !gppString.isNullOrBlank()

        return when {
            // When both groups are present, neither regime is chosen and FALLBACK is reported;
            // when neither is present, NO_POLICY is returned.
            hasGdpr && hasUsPrivacy -> XyConsentPolicy.FALLBACK
            hasGdpr -> XyConsentPolicy.GDPR
            hasUsPrivacy -> XyConsentPolicy.US
            else -> XyConsentPolicy.NO_POLICY
        }
    }
}
