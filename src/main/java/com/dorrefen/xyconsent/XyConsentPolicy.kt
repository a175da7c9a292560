package com.dorrefen.xyconsent

/**
 * Consent policy applied when evaluating ad consent.
 */
enum class XyConsentPolicy {
    /**
     * FALLBACK is the default for unknown, required and denied results.
     */
    FALLBACK,
    NO_POLICY,
    GDPR,
    US,
}
