package webview

import java.util.IdentityHashMap

/** Keeps the native objects known to the Dart side, each under its identifier. */
class InstanceManager {
    private val identifiers = IdentityHashMap<Any, Long>()
    private var nextIdentifier = 0L

    /** Adds [instance] under a new identifier and returns that identifier. */
    fun addInstance(instance: Any): Long {
        val identifier = nextIdentifier++
        identifiers[instance] = identifier
        return identifier
    }

    fun containsInstance(instance: Any): Boolean = identifiers.containsKey(instance)

    fun getIdentifier(instance: Any): Long? = identifiers[instance]
}
