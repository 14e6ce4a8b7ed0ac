/*
 * Exposes a Json instance's serializer cache as an extension property.
 */
package json.api

import jsoninternal.SerializerCache

val Json.serializerCache: SerializerCache
    get() = cache
