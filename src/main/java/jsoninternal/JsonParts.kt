package jsoninternal

import json.api.Json
import json.internal.StringJsonLexer
import json.internal.platformJson
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor

/** Serializers of one Json instance. */
class SerializerCache

enum class WriteMode { OBJ, LIST, MAP, POLY_OBJ }

/** Collects the encoded text; release empties it. */
class JsonStringWriter {
    private val builder = StringBuilder()

    fun write(text: String) {
        builder.append(text)
    }

    fun release() = builder.setLength(0)

    override fun toString(): String = builder.toString()
}

/** Decodes the lexer's text with kotlinx-serialization, consuming it. */
@Suppress("UNUSED_PARAMETER")
class StreamingJsonDecoder(
    private val json: Json,
    mode: WriteMode,
    private val lexer: StringJsonLexer,
    descriptor: SerialDescriptor,
    discriminator: Any?
) {
    fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T =
        platformJson(json).decodeFromString(deserializer, lexer.consumeAll())
}
