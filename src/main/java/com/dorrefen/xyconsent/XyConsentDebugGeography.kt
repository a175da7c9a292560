package com.dorrefen.xyconsent

/**
 * Optional UMP debug geography override modes.
 */
enum class XyConsentDebugGeography {
    /**
     * DISABLED adds no geography override; hashed test device IDs still apply.
     */
    DISABLED,
    EEA,
    NOT_EEA,
    REGULATED_US_STATE,
}
