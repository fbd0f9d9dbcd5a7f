package webview

import java.util.IdentityHashMap

/** Keeps the native objects known to the Dart side, each under its identifier. */
class InstanceManager {
    private val identifiers = IdentityHashMap<Any, Long>()
    private val instances = HashMap<Long, Any>()
    private var nextIdentifier = 0L

    /** Adds [instance] under a new identifier and returns that identifier. */
    fun addInstance(instance: Any): Long {
        val identifier = nextIdentifier++
        identifiers[instance] = identifier
        instances[identifier] = instance
        return identifier
    }

    fun containsInstance(instance: Any): Boolean = identifiers.containsKey(instance)

    fun getIdentifier(instance: Any): Long? = identifiers[instance]

    /** Forgets the instance kept under [identifier] and returns it, or null when there is none. */
    fun remove(identifier: Long): Any? = instances.remove(identifier)?.also { identifiers.remove(it) }
}
