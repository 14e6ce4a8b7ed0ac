/*
 * Refreshes the SDK's remote configuration once its stored validity deadline has passed, and
 * copies selected values into the IntentSDKConfig preferences. syncSdkConfig reads
 * sdk_config_valid_till_ms and returns early while that deadline has not yet passed. Otherwise it
 * builds a config URL for the current environment and calls the client chosen by
 * ApiClientProvider. On success it parses the body into SdkConfigResponse and, when the code is
 * SUCCESS, copies the sdkStartupConfig fields key by key into preferences, including a new
 * deadline. A failed call moves the deadline forward by the last stored validity period. Each
 * outcome records an event through EventIngestor, and errors from that ingestion are only logged.
 */
package sdk.config

import app.events2.EventIngestor
import app.events2.ObjectFactory
import app.events2.getEnvironment
import app.events2.getFactory
import logging.Logger
import app.models.IntentSDKConfig
import app.json.JsonFieldWriter
import app.models.SdkConfigResponse
import app.network.ApiConfig
import app.network.ApiClientProvider
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import org.json.JSONObject
import java.util.Date

object SdkConfigSync {

    suspend fun syncSdkConfig(objectFactory: ObjectFactory) {
        // The same featureConfig instance is both read, through its preferences, and written,
        // through putBoolean, putLong and setEventBatchSize, for the rest of the call.
        val featureConfig = objectFactory.get(IntentSDKConfig::class.java)
        // The default of 0 means a deadline that was never stored always counts as expired, so the
        // first call on a fresh install always syncs.
        val isSdkConfigValid =
            System.currentTimeMillis() <= featureConfig.preferences.getLong(
                "sdk_config_valid_till_ms",
                0L
            )
        if (isSdkConfigValid) {
            Logger.d("ConfigApi", "Config refresh not required")
            return
        }

        Logger.d("ConfigApi", "sdk config sync is required")
        val api =
            ApiClientProvider.resolveStrategy(objectFactory)
        // The unchecked cast throws if the value stored under this key is not a non-null String,
        // and nothing in this method catches that.
        val merchantId = ObjectFactory.get("com.valdano.android.sdk.MerchantId") as String
        // SANDBOX, STAGE and STAGE_SIMULATOR each get their own host, and every other environment
        // value falls through to the production host.
        val hostSet = when (getEnvironment(objectFactory)) {
            PhonePeEnvironment.SANDBOX -> ApiConfig.ApiHost.SIMULATOR_UAT
            PhonePeEnvironment.STAGE -> ApiConfig.ApiHost.API_STAGE
            PhonePeEnvironment.STAGE_SIMULATOR -> ApiConfig.ApiHost.SIMULATOR_STAGE
            else -> ApiConfig.ApiHost.API_PRODUCTION
        }
        val baseUrl = hostSet.baseUrl
        // For example, merchant id M1 gives /apis/sdk/v3/merchants/M1/config, and the full URL
        // becomes baseUrl + /apis/pg-meta/apis/sdk/v3/merchants/M1/config.
        val sdkConfigPath =
            "/apis/sdk/v3/merchants/{merchantId}/config".replace("{merchantId}", merchantId)
        val sdkConfigUrl =
            """$baseUrl/apis/pg-meta$sdkConfigPath"""
        val configResponse = api.execute(sdkConfigUrl, null, LinkedHashMap(), false)
        // isSuccess alone picks the branch: the success branch parses and stores, and the other
        // branch extends the old deadline and reports the failure.
        if (configResponse.isSuccess) {
            Logger.d("ConfigApi", "get sdk config success")
            // The success event sits in its own try block, so an ingestion error is logged and
            // parsing of the config still goes ahead.
            try {
                val eventIngestor =
                    getFactory()[EventIngestor::class.java]
                val event = eventIngestor.createEvent("SDK_SYNC_CONFIG_SUCCESS")
                eventIngestor.saveEvent(event)
            } catch (e: java.lang.Exception) {
                Logger.e("EventDebug", "error in send event", e)
            }

            val sdkConfigResponse = JsonFieldWriter.fromJsonString(
                configResponse.responseBody,
                objectFactory,
                SdkConfigResponse::class.java
            )
            // The let block yields Unit whenever parsing returned an object, even if code is not
            // SUCCESS or data is missing. The elvis at the end therefore logs only when parsing
            // itself returned null.
            val sdkConfigEventCode = sdkConfigResponse?.let {
                if (sdkConfigResponse.get<String>("code") == "SUCCESS"){
                    Logger.d("ConfigApi", "updating config")
                    val sdkStartUpConfig = sdkConfigResponse.get<JSONObject>("data")
                    if (sdkStartUpConfig != null) {
                        try {
                            // Every key is optional, and only keys that are present get written,
                            // so a key left out of the response keeps the value stored earlier.
                            if (sdkStartUpConfig.has("sdkStartupConfig")) {
                                val sdkJsonObj = sdkStartUpConfig.getJSONObject("sdkStartupConfig")
                                if (sdkJsonObj.has("availabilityCheck")) {
                                    val availabilityCheckConfig =
                                        sdkJsonObj.getJSONObject("availabilityCheck")
                                    if (availabilityCheckConfig.has("enabled")) {
                                        // putBoolean takes the value first and the key second, the
                                        // reverse of putLong, so the arguments must stay in this
                                        // order.
                                        featureConfig.putBoolean(
                                            availabilityCheckConfig.getBoolean("enabled"),
                                            "availability_check_enabled"
                                        )
                                    }
                                    if (availabilityCheckConfig.has("timeoutMs")) {
                                        featureConfig.putLong(
                                            "availability_check_timeout_ms",
                                            availabilityCheckConfig.getLong("timeoutMs")
                                        )
                                    }
                                }
                                if (sdkJsonObj.has("eventBatching")) {
                                    val eventBatchingConfig = sdkJsonObj.getJSONObject("eventBatching")
                                    if (eventBatchingConfig.has("enabled")) {
                                        featureConfig.putBoolean(
                                            eventBatchingConfig.getBoolean("enabled"),
                                            "event_batching_enabled"
                                        )
                                    }
                                    if (eventBatchingConfig.has("eventIngestionEnabled")) {
                                        featureConfig.putBoolean(
                                            eventBatchingConfig.getBoolean("eventIngestionEnabled"),
                                            "event_batching_event_ingestion_enabled"
                                        )
                                    }
                                    if (eventBatchingConfig.has("timeoutMs")) {
                                        featureConfig.putLong(
                                            "event_batching_timeout_ms",
                                            eventBatchingConfig.getLong("timeoutMs")
                                        )
                                    }
                                    if (eventBatchingConfig.has("delayMs")) {
                                        featureConfig.putLong(
                                            "event_batching_delay_ms",
                                            eventBatchingConfig.getLong("delayMs")
                                        )
                                    }
                                    if (eventBatchingConfig.has("batchSize")) {
                                        // The batch size is stored through its own setter, not
                                        // through a named putLong key like the other batching
                                        // values.
                                        featureConfig.setEventBatchSize(
                                            eventBatchingConfig.getInt(
                                                "batchSize"
                                            )
                                        )
                                    }
                                    if (eventBatchingConfig.has("localEventSizeLimit")) {
                                        featureConfig.putLong(
                                            "event_local_event_size_limit",
                                            eventBatchingConfig.getLong("localEventSizeLimit")
                                        )
                                    }

                                }
                                // validForMs is stored twice, once as the raw period and once as
                                // an absolute deadline. For example, 3600000 at time T gives
                                // valid_till T+3600000, and any call before then returns at the
                                // freshness check. If validForMs is absent, the deadline is not
                                // renewed.
                                if (sdkJsonObj.has("validForMs")) {
                                    val timeOffset = sdkJsonObj.getLong("validForMs")
                                    //Store sdk_config_valid_for_ms to calculate sync config time while logging
                                    featureConfig.putLong(
                                        "sdk_config_valid_for_ms",
                                        timeOffset
                                    )
                                    featureConfig.putLong(
                                        "sdk_config_valid_till_ms",
                                        sdkJsonObj.getLong("validForMs")
                                                + System.currentTimeMillis()
                                    )
                                }
                                // Here the JSON key and the preference key are the same string.
                                if (sdkJsonObj.has("sdk_config_is_should_show_enabled")) {
                                    val isShouldShowEnabled = sdkJsonObj.getBoolean(
                                        "sdk_config_is_should_show_enabled"
                                    )
                                    featureConfig.putBoolean(
                                        isShouldShowEnabled,
                                        "sdk_config_is_should_show_enabled"
                                    )
                                }
                                if (sdkJsonObj.has("paymentOptions")) {
                                    val sdkConfigObjectForPaymentOptions =
                                        sdkJsonObj.getJSONObject("paymentOptions")
                                    if (sdkConfigObjectForPaymentOptions.has("enabled")) {
                                        featureConfig.putBoolean(
                                            sdkConfigObjectForPaymentOptions.getBoolean("enabled"),
                                            "payment_options_is_enabled"
                                        )
                                    }
                                    if (sdkConfigObjectForPaymentOptions.has("timeoutMs")) {
                                        featureConfig.putLong(
                                            "payment_options_api_timeout",
                                            sdkConfigObjectForPaymentOptions.getLong("timeoutMs")
                                        )
                                    }


                                }
                            }
                        } catch (e:Exception){
                            // Any type mismatch, such as getJSONObject on a non-object or
                            // getBoolean on a non-boolean, throws here and skips every remaining
                            // key. Values written before the failing key stay stored.
                            var addExtraParams = HashMap<String,Any>()
                            addExtraParams.put("error", e.localizedMessage)
                            try {
                                val eventIngestor =
                                    getFactory()[EventIngestor::class.java]
                                val event = eventIngestor.createEvent("SDK_SYNC_CONFIG_STORE_FAILED")
                                addExtraParams.forEach {
                                    event.putField(it.key, it.value)
                                }
                                eventIngestor.saveEvent(event)
                            } catch (e: java.lang.Exception) {
                                Logger.e("EventDebug", "error in send event", e)
                            }
                            val errorMessage = "error while reading intent sdk config" + e.message
                            Logger.e("IntentSDKConfig", errorMessage, e)
                        }
                    }
                }
                Unit
            }

            sdkConfigEventCode ?: Logger.d("ConfigApi", "not able to parse sdkConfigResponse")
        } else {
            // With a stored period of 3600000, a failure at time T sets the deadline to T+3600000,
            // so no retry happens for an hour. If no period was ever stored, the deadline equals T
            // and the next call retries.
            Logger.d("ConfigApi", "get sdk config failed")
            // As sdk config sync failed, current config is currently update stale/old config.
            // On success, new config will override sdk_config_valid_for_ms time interval
            // Current config will be stored till previous valid for time
            featureConfig.putLong(
                "sdk_config_valid_till_ms",
                featureConfig.preferences
                    .getLong("sdk_config_valid_for_ms", 0L) + System.currentTimeMillis()
            )

            // The deadline was just rewritten, so lastUpdateTimeStr (deadline minus period) works
            // out to about the current time, not the time of the last successful sync.
            val map = mapOf(
                "responseCode" to configResponse.responseCode,
                "error" to configResponse.responseBody,
                "currentTimeStr" to Date(System.currentTimeMillis()),
                "expiresAtStr" to Date(
                    featureConfig.preferences
                        .getLong("sdk_config_valid_till_ms", 0L)
                ),
                "lastUpdateTimeStr" to Date(
                    featureConfig.preferences
                        .getLong("sdk_config_valid_till_ms", 0L)
                            - featureConfig.preferences
                        .getLong("sdk_config_valid_for_ms", 0L)
                )
            )
            // Each map entry becomes one event field. The Date values are passed as they are, and
            // an ingestion error is only logged.
            try {
                val eventIngestor =
                    getFactory()[EventIngestor::class.java]
                val event = eventIngestor.createEvent("SDK_SYNC_CONFIG_FAILED")
                map.forEach {
                    event.putField(it.key, it.value)
                }
                eventIngestor.saveEvent(event)
            } catch (e: java.lang.Exception) {
                Logger.e("EventDebug", "error in send event", e)
            }

        }
    }
}
