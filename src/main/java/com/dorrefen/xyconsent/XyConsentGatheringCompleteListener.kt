package com.dorrefen.xyconsent

import com.google.android.ump.FormError

/**
 * Callback invoked when the UMP consent update/form flow completes.
 */
fun interface XyConsentGatheringCompleteListener {
    /**
     * Receives null on success, or the form or update error.
     */
    fun onConsentGatheringComplete(error: FormError?)
}
