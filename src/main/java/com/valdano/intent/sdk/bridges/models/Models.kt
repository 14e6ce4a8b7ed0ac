package com.valdano.intent.sdk.bridges.models

enum class SDKTOWebResponse { RESULT_OK, RESULT_CANCELLED, APP_INTENT_LAUNCH_SUCCESS, APP_INTENT_LAUNCH_FAILED, GENERIC_EXCEPTION }

/** The page's context and callback of an app launched for it, kept until the app answers. */
data class WebIntentData(val context: String?, val callback: String?)
