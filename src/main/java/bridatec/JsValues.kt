package bridatec

import app.bridatec.config.ConfigValue
import app.bridatec.config.NullValue
import app.bridatec.config.NumberValue
import app.bridatec.config.StringValue

/**
 * The string as a JSON string literal, quoted and escaped, so it can stand in a script as a
 * JavaScript value. "/" is escaped as well, so "</script>" cannot end the script element, and
 * U+2028 / U+2029 are escaped for older JavaScript engines. For example, a"b gives "a\"b".
 */
fun String.toJsString(): String {
    val sb = StringBuilder(length + 2)
    sb.append('"')
    for (c in this) {
        when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '/' -> sb.append("\\/")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\u2028', '\u2029' -> sb.append("\\u").append("%04x".format(c.code))
            else -> if (c < ' ') sb.append("\\u").append("%04x".format(c.code)) else sb.append(c)
        }
    }
    sb.append('"')
    return sb.toString()
}

/**
 * A custom attribute's value as a JavaScript value, the same way ValueFormatter.ENTRY_FORMATTER
 * writes it: a string as a JSON string literal, a number as written, null as null.
 */
fun ConfigValue.toJsValue(): String = when (this) {
    is StringValue -> value.toJsString()
    is NumberValue -> value.toString()
    NullValue -> "null"
}
