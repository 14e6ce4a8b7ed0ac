package com.valdano.intent.sdk.api.ppeInstruments.contract

import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

/**
 * Only onConsentGiven has a default empty body, so implementers may leave it out. All other
 * members must be overridden. onInstrumentsReady's instruments and message default to null.
 */
@MerchantAPI
interface PhonePeUserAccountProvider {
    /**
     * Hide the PhonePe Account Linking button
     */
    fun hideLinkButton(
        reason: LinkButtonHideReason
    )

    /**
     * Show the PhonePe Account Linking button
     */
    fun showLinkButton()

    /**
     * Call this function when PhonePe Linking Consent is given
     */
    fun onConsentGiven() {
        // Nothing
    }

    /**
     * Call this function when PhonePe Linking Consent is not given
     */
    fun onConsentNotGiven()

    /**
     * Call this function to pass available or loadable payment instruments to SDK
     */
    fun onInstrumentsReady(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        message: String? = null
    )
}
