package json.internal

import json.api.Json
import jsoninternal.JsonStringWriter
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy

/** The text being decoded and how much of it has been read. */
open class StringJsonLexer(val source: String) {
    private var position = 0

    fun consumeAll(): String = source.substring(position).also { position = source.length }

    /** Throws unless only whitespace is left. */
    fun expectEof() {
        if (source.substring(position).isNotBlank()) {
            throw SerializationException("Expected end of the input at position $position")
        }
    }
}

/** The lexer of lenient configurations. */
class EscapedStringJsonLexer(source: String) : StringJsonLexer(source)

/** The kotlinx-serialization Json of this configuration. */
internal fun platformJson(json: Json) = kotlinx.serialization.json.Json {
    isLenient = json.configuration.isLenient
    serializersModule = json.serializersModule
}

fun <T> encodeByWriter(json: Json, writer: JsonStringWriter, serializer: SerializationStrategy<T>, value: T) {
    writer.write(platformJson(json).encodeToString(serializer, value))
}
