package com.dorrefen.xyconsent.internal

import android.content.Context
import android.preference.PreferenceManager

/** Parses GDPR (IAB TCF) consent strings. */
internal object XyGdprConsentParser {

    /**
     * A purpose counts if set in either the consent or the legitimate-interest string. Unequal
     * lengths beyond ten, or non-binary characters, deny personalization.
     */
    fun isPersonalizedAllowed(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // 1. Purpose Consents
        var purposeConsents = StringBuilder(prefs.getString("IABTCF_PurposeConsents", "") ?: "")

        // 2. Legitimate Interests
        var legitimateInterests = StringBuilder(
            prefs.getString("IABTCF_PublisherLegitimateInterests", "") ?: ""
        )

        // Pad strings to ensure we don't crash on out-of-bounds
        while (purposeConsents.length < 10) purposeConsents.append("0")
        // Padding to ten keeps indices 0-9 in range, and absent purposes read as '0'.
        while (legitimateInterests.length < 10) legitimateInterests.append("0")

        // Merge them (OR operation)
        val effectiveConsents = XyBinaryStringUtils.or(
            purposeConsents.toString(),
            legitimateInterests.toString()
        ) ?: return false

        // Purposes to check: 0, 1, 2, 3, 6, 8, 9 (0-indexed)
        return effectiveConsents[0] == '1' &&
                effectiveConsents[1] == '1' &&
                effectiveConsents[2] == '1' &&
                effectiveConsents[3] == '1' &&
                effectiveConsents[6] == '1' &&
                effectiveConsents[8] == '1' &&
                effectiveConsents[9] == '1'
    }
}
