/*
 * Declares the environments the SDK can target and its one SDK type.
 */
package com.valdano.intent.sdk.api.models

enum class PhonePeEnvironment { SANDBOX, STAGE, STAGE_SIMULATOR, RELEASE }

enum class SDKType { NATIVE }
