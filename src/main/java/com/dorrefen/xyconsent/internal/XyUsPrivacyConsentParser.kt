package com.dorrefen.xyconsent.internal

import android.content.Context
import android.preference.PreferenceManager
import com.iab.gpp.encoder.GppModel
import com.iab.gpp.encoder.section.UsNat

/** Parses US Privacy (IAB GPP) consent strings using the IAB GPP encoder. */
internal object XyUsPrivacyConsentParser {

    fun isPersonalizedAllowed(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // No stored GPP string means no personalization.
        val uspString = prefs.getString("IABGPP_HDR_GppString", null) ?: return false

        // Any Throwable while parsing, errors included, yields false instead of propagating.
        return try {
            val gppModel = GppModel(uspString)
            // Without a UsNat section there are no opt-out fields, so personalization is denied.
            val section = gppModel.getSection(UsNat.ID) ?: return false

            if (section is UsNat) {
                // If user hasn't opted out of sale, sharing, or targeted ads, personalization is allowed.
                val optOut = section.saleOptOut == 1 ||
                             section.sharingOptOut == 1 ||
                             section.targetedAdvertisingOptOut == 1

                !optOut
            } else {
                false
            }
        } catch (e: Throwable) {
            // An unparsable string does not allow personalization.
            false
        }
    }
}
