package app.apimodels

typealias B2bResponse = app.json.JsonFieldWriter
typealias JsonBuilder = app.json.JsonFieldWriter
