/*
 * A UPI collect's details come as either a VPA or a phone number.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

enum class UpiCollectDetailsType { VPA, PHONE_NUMBER }
