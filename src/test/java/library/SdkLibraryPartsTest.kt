/*
 * Checks the JSON wrapper's encoding and its escape tables. It also checks the class cast helper
 * and the equality, hashing and text of NetworkResponse.
 */
package library

import app.network.NetworkResponse
import app.reflect.cast
import json.api.Json
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SdkLibraryPartsTest {
    /**
     * Encoding is compact with no spaces, and a round trip gives the same map. Text left after a
     * complete value makes decoding throw.
     */
    @Test
    fun jsonEncodesAndDecodesThroughKotlinxSerializationAndRejectsTrailingContent() {
        val serializer = MapSerializer(String.serializer(), ListSerializer(Int.serializer()))
        val text = Json.encodeToString(serializer, mapOf("scores" to listOf(3, 5)))
        assertEquals("""{"scores":[3,5]}""", text)
        assertEquals(mapOf("scores" to listOf(3, 5)), Json.decodeFromString(serializer, text))
        assertThrows(SerializationException::class.java) { Json.decodeFromString(serializer, "$text{}") }
    }

    @Test
    fun escapeTablesCoverControlCharactersQuoteAndBackslash() {
        assertEquals("\\u0001", e3.StringOps.escapeStrings()[1])
        assertEquals("\\n", e3.StringOps.escapeStrings()['\n'.code])
        assertEquals("\\\"", e3.StringOps.escapeStrings()['"'.code])
        assertEquals("\\\\", e3.StringOps.escapeStrings()['\\'.code])
        assertEquals(null, e3.StringOps.escapeStrings()['A'.code])
        assertEquals('n'.code.toByte(), e3.StringOps.escapeMarkers()['\n'.code])
        assertEquals(1.toByte(), e3.StringOps.escapeMarkers()[31])
    }

    /**
     * cast returns a value of the class or throws ClassCastException. With true counted as 1, the
     * hash is (1*31 + 200)*31 + "ok".hashCode() = 7161 + 3548 = 10709. The success flag alone
     * separates two responses, and toString lists isSuccess, responseCode and responseBody in that
     * order.
     */
    @Test
    fun castAndNetworkResponses() {
        assertEquals("text", String::class.cast("text"))
        assertThrows(ClassCastException::class.java) { String::class.cast(1) }

        assertEquals(NetworkResponse(200, "ok", true), NetworkResponse(200, "ok", true))
        assertEquals(((1 * 31 + 200) * 31) + "ok".hashCode(), NetworkResponse(200, "ok", true).hashCode())
        assertNotEquals(NetworkResponse(200, "ok", true), NetworkResponse(200, "ok", false))
        assertEquals("NetworkResponseV2(isSuccess=false, responseCode=-1, responseBody=)", NetworkResponse(-1, "", false).toString())
    }
}
