package com.dorrefen.xyconsent

/**
 * Canonical consent states used by the SDK.
 */
enum class XyConsentState {
    /**
     * UNKNOWN also covers unsynced, disposed and ads-not-requestable results.
     */
    UNKNOWN,
    NOT_REQUIRED,
    REQUIRED,
    OBTAINED,
}
