/*
 * Builds full request URLs by choosing a host from the environment that getEnvironment reports for
 * the given ObjectFactory, then appending a path prefix and the endpoint.
 */
package app.bridge

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import app.events2.ObjectFactory
import app.events2.getEnvironment
import app.network.ApiConfig.ApiHost

object ApiEndpoints {

    fun buildUrl(
        objectFactory: ObjectFactory,
        apiPath: String,
        endpoint: String,
    ): String {
        val environment = getEnvironment(objectFactory)

        // SANDBOX and STAGE_SIMULATOR ignore apiPath and use the fixed "/apis/pg-sandbox" prefix.
        // Parts are joined without adding slashes, so RELEASE with apiPath "/v1" and endpoint
        // "/pay" gives API_PRODUCTION's baseUrl + "/v1/pay".
        return when (environment) {
            PhonePeEnvironment.SANDBOX -> ApiHost.SIMULATOR_UAT.baseUrl + "/apis/pg-sandbox" + endpoint

            PhonePeEnvironment.STAGE_SIMULATOR -> ApiHost.SIMULATOR_STAGE.baseUrl + "/apis/pg-sandbox" + endpoint

            PhonePeEnvironment.STAGE -> ApiHost.API_STAGE.baseUrl + apiPath + endpoint

            PhonePeEnvironment.RELEASE -> ApiHost.API_PRODUCTION.baseUrl + apiPath + endpoint
        }
    }
}
