package app.flow

/** V1: a request the merchant's server signed (B2BPGRequest); V2: an order token. */
enum class B2bPgFlow { V1, V2 }
