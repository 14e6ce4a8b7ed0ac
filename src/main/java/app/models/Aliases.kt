/*
 * Both names are JsonFieldWriter itself, with no fields or behaviour of their own.
 */
package app.models

typealias SdkConfigResponse = app.json.JsonFieldWriter
typealias WebViewJsResponse = app.json.JsonFieldWriter
