/*
 * Holds one payment instrument as read-only values. updateAvailability builds a new instance with
 * only isAvailable replaced and every other field carried over, so the original instance never
 * changes.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

import com.valdano.intent.sdk.api.MerchantAPI

@MerchantAPI
class Instrument(
    val type: String,
    val title: String,
    val subTitle: String?,
    val logoUrl: String,
    val accountId: String?,
    val isAvailable: Boolean,
    val priority: Int
) {
       fun updateAvailability(availability: Boolean): Instrument {
           return Instrument(
               type = type,
               title = title,
               subTitle = subTitle,
               logoUrl = logoUrl,
               accountId  = accountId,
               isAvailable = availability,
               priority = priority
           )
    }
}
