package com.dorrefen.xyconsent

/**
 * Optional UMP debug overrides for geography and test-device IDs.
 */
data class XyConsentDebugConfig(
    val testDeviceHashedIds: List<String> = emptyList(),
    val geography: XyConsentDebugGeography = XyConsentDebugGeography.DISABLED,
    val ignoreDebugPayload: Boolean = false,
    val resetConsentInfoOnInit: Boolean = false,
)
