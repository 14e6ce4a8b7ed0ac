/*
 * Chooses the lexer: lenient configurations get EscapedStringJsonLexer, all others
 * StringJsonLexer.
 */
package json.internal

import json.api.Json

internal fun readerFor(json: Json, source: String): StringJsonLexer =
    if (json.configuration.isLenient) EscapedStringJsonLexer(source) else StringJsonLexer(source)
