/*
 * Base for transaction requests, holding order id, token and headers. toString prints only the
 * order id.
 */
package com.valdano.intent.sdk.api.models.transaction

abstract class BaseTransactionRequest(
    open val orderId: String,
    open val token: String,
) {
    var headers: Map<String, String> = mutableMapOf()

    override fun toString(): String {
        return """orderId = $orderId"""
    }
}
