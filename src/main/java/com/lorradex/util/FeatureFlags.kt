package com.lorradex.util

/**
 * A settable set of feature bits. Each flag is one bit (a power of two); none is set at first.
 */
object FeatureFlags {
    @Volatile
    private var flags: Int = 0

    /** Whether every bit of [flag] is set. */
    @JvmStatic
    fun isEnabled(flag: Int): Boolean = flag != 0 && (flags and flag) == flag

    /** Sets or clears the bits of [flag]. */
    @JvmStatic
    @Synchronized
    fun setEnabled(flag: Int, enabled: Boolean) {
        flags = if (enabled) flags or flag else flags and flag.inv()
    }
}
