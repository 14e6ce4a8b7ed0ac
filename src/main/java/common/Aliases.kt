package common

typealias JsonModel = app.json.JsonFieldWriter
typealias JsonMap = app.json.JsonFieldWriter
