package app.network

// ---------------------------------------------------------------------------
// Public API
// ---------------------------------------------------------------------------

/**
 * Sealed class representing different authentication strategies for API requests.
 */
sealed class ApiAuth {
    /**
     * Authentication using an SDK checksum with an application ID.
     *
     * @property appId The application ID sent along with the checksum.
     */
    data class SdkChecksumAuth(val appId: String) : ApiAuth()

    /**
     * Authentication using a Primer API token.
     *
     * @property token The Primer API token.
     */
    data class PrimerTokenAuth(val token: String) : ApiAuth()
}
