// Stand-in for the Flutter engine's MethodCall (the engine is not served on Maven Central).
package io.flutter.plugin.common

/** A method call from the Dart side: its name and its arguments (a map, for named arguments). */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}
