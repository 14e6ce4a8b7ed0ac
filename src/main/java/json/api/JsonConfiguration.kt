package json.api

/** isLenient: accept unquoted keys and strings, as kotlinx-serialization's lenient mode does. */
class JsonConfiguration(val isLenient: Boolean = false)
