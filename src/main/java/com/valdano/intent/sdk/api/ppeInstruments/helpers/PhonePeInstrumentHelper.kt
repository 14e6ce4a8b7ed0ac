/*
 * Picks instruments out of a list by their type string and turns a chosen type into a payment
 * mode. A null list gives null or false, never an empty result.
 */
package com.valdano.intent.sdk.api.ppeInstruments.helpers

import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument

object PhonePeInstrumentHelper {

    /**
     * Keeps every UPI_ACCOUNT instrument in list order. A non-null list with none of them gives an
     * empty list, not null.
     */
    @MerchantAPI
    fun getBankAccountInstrument(instrumentList: List<Instrument>?): List<Instrument>? {
        return instrumentList?.filter {
            it.type == "UPI_ACCOUNT"
        }
    }

    @MerchantAPI
    fun getOneClickInstrument(instrumentList: List<Instrument>?): Instrument? {
        return instrumentList?.firstOrNull {
            it.type == "ONE_CLICK_PAY"
        }
    }

    /**
     * Only ONE_CLICK_PAY selects one-click pay. Every other type, known or not, maps to an
     * account, and a null accountId is passed on as an empty string.
     */
    @MerchantAPI
    fun getPaymentMode(type: String, accountId: String?): PpeIntentPaymentMode {
        if (type == "ONE_CLICK_PAY")
            return PpeIntentPaymentMode(SelectedInstrument.OneClickPay)
        return PpeIntentPaymentMode(SelectedInstrument.Account(accountId ?: ""))
    }

    @MerchantAPI
    fun isOneClickInstrumentPresent(instrumentList: List<Instrument>?): Boolean {
        return getOneClickInstrument(instrumentList) != null
    }
}
