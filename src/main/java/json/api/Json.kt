/*
 * Converts between JSON text and values. A Json instance carries its configuration, a serializers
 * module and a serializer cache, and passes itself to the reader, decoder or writer so they follow
 * its settings. Default is the companion instance with default configuration and an empty module.
 */
package json.api

import jsoninternal.JsonStringWriter
import jsoninternal.SerializerCache
import jsoninternal.StreamingJsonDecoder
import jsoninternal.WriteMode
import json.internal.encodeByWriter
import json.internal.readerFor
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

abstract class Json private constructor(
    val configuration: JsonConfiguration,
    serializersModule: SerializersModule
) {
    companion object Default : Json(JsonConfiguration(), EmptySerializersModule())

    open val serializersModule: SerializersModule = serializersModule

    val cache: SerializerCache = SerializerCache()

    fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, string: String): T {
        val reader = readerFor(this, string)
        // Decoding starts in object mode with no parent decoder.
        val input = StreamingJsonDecoder(this, WriteMode.OBJ, reader, deserializer.descriptor, null)
        val result = input.decodeSerializableValue(deserializer)
        // Runs only after the whole value is decoded, so input left after that value is checked
        // here.
        reader.expectEof()
        return result
    }

    fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String {
        val writer = JsonStringWriter()
        try {
            encodeByWriter(this, writer, serializer, value)
            return writer.toString()
        } finally {
            // The writer is released whether encoding returns or throws.
            writer.release()
        }
    }
}
