package model

typealias SDKContext = app.json.SdkContext
