package serialization

typealias DeserializationStrategy<T> = kotlinx.serialization.DeserializationStrategy<T>
typealias SerializationStrategy<T> = kotlinx.serialization.SerializationStrategy<T>
