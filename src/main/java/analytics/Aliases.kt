package analytics

typealias JsonFieldWriter = app.json.JsonFieldWriter
typealias JsonSerializer = app.json.SdkContext
typealias EventPayload = app.json.JsonFieldWriter
typealias AppUtils = app.bridge.ObjectFactoryReleaser
