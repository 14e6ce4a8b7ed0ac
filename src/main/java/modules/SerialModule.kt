package modules

import kotlinx.serialization.modules.SerializersModule

typealias SerialModule = SerializersModule

object EmptySerializersModule {
    fun get(): SerialModule = SerializersModule {}
}
