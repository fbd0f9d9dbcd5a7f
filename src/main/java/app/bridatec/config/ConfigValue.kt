package app.bridatec.config

import java.io.Serializable

/** A custom attribute's value: a string, a number or null. */
sealed class ConfigValue : Serializable

data class NumberValue(val value: Double) : ConfigValue()

object NullValue : ConfigValue() {
    private fun readResolve(): Any = NullValue
}
