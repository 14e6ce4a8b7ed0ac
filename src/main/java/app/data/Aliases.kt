package app.data

typealias AnalyticsEvent = analytics.AnalyticsEvent
typealias JsonSerializer = app.json.SdkContext
