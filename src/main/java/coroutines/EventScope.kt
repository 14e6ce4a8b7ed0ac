package coroutines

typealias EventScope = kotlinx.coroutines.CoroutineScope
