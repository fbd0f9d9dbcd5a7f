/*
 * Formatters that turn values into strings: one renders a custom-attribute map entry as a
 * JSON-style member, and the other renders a byte as two lowercase hex digits.
 */
package app.bridatec.config

import bridatec.toJsString

internal fun interface ValueFormatter {
    fun format(value: Any): String

    companion object {
        // Formats a custom attribute entry as a JSON member ("key": value).
        val ENTRY_FORMATTER = ValueFormatter { value ->
            val (key, configValue) = value as Map.Entry<String, ConfigValue>
            // This when is used as an expression without an else branch, so it must cover every
            // ConfigValue subtype.
            val encodedValue = when (configValue) {
                is StringValue -> configValue.value.toJsString()
                is NumberValue -> configValue.value.toString()
                NullValue -> "null"
            }
            "${key.toJsString()}: $encodedValue"
        }

        /**
         * Masking with 0xFF makes negative bytes unsigned; for example, -1 becomes ff, not
         * ffffffff.
         */
        val HEX_FORMATTER = ValueFormatter { byte ->
            "%02x".format((byte as Byte).toInt() and 0xFF)
        }
    }
}
