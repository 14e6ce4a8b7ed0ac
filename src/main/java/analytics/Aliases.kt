package analytics

typealias EventPayload = app.json.JsonFieldWriter
typealias AppUtils = app.bridge.ObjectFactoryReleaser
