package app.models

typealias AnalyticsEvent = analytics.AnalyticsEvent
typealias JsonFieldWriter = app.json.JsonFieldWriter
typealias SdkConfigResponse = app.json.JsonFieldWriter
typealias WebViewJsResponse = app.json.JsonFieldWriter
