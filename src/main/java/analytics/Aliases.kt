package analytics

typealias JsonFieldWriter = app.json.JsonFieldWriter
typealias JsonSerializer = app.json.SdkContext
typealias EventPayload = app.json.JsonFieldWriter
typealias FeatureConfig = app.models.IntentSDKConfig
typealias AppUtils = app.bridge.ObjectFactoryReleaser
