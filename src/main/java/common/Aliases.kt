package common

typealias JsonModel = app.json.JsonFieldWriter
typealias JsonMap = app.json.JsonFieldWriter
typealias FeatureConfig = app.models.IntentSDKConfig
