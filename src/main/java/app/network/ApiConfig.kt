package app.network

object ApiConfig {
    /**
     * The gateway's hosts. The system property "valdano.sdk.baseUrl", when set, points all of
     * them at one base URL, such as a local stand-in of the gateway.
     */
    enum class ApiHost(private val defaultUrl: String) {
        SIMULATOR_UAT("https://api-preprod.valdano.com"),
        SIMULATOR_STAGE("https://api-stage-sim.valdano.com"),
        API_STAGE("https://api-stage.valdano.com"),
        API_PRODUCTION("https://api.valdano.com");

        val baseUrl: String get() = System.getProperty("valdano.sdk.baseUrl") ?: defaultUrl
    }
}
