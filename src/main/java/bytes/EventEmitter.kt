package bytes

/** Sends one event to the Dart side of a stream. */
fun interface EventEmitter {
    fun emit(event: Any?)
}
