package app.network

/**
 * A data class representing the response from a network request.
 *
 * This class holds the HTTP status code, the response body, and a flag
 * indicating whether the request was successful or not.
 *
 * @property responseCode The HTTP status code of the response.
 * @property responseBody The body of the network response as a [String].
 * @property isSuccess A [Boolean] flag that indicates if the network request
 *   was successful.
 */
data class NetworkResponse(val responseCode: Int, val responseBody: String, val isSuccess: Boolean) {

    /**
     * Hashes the same three fields the generated equals compares, so equal responses hash alike.
     * For example, success with code 200 gives (1*31+200)*31 = 7161, plus the body's hash.
     */
    override fun hashCode(): Int =
        ((if (isSuccess) 1 else 0) * 31 + responseCode) * 31 + responseBody.hashCode()

    override fun toString(): String =
        "NetworkResponseV2(isSuccess=$isSuccess, responseCode=$responseCode, responseBody=$responseBody)"
}
