package bridatec

import app.bridatec.config.ConfigValue
import app.bridatec.config.NullValue
import app.bridatec.config.NumberValue
import app.bridatec.config.StringValue
import org.json.JSONObject

/**
 * The string as a JSON string literal, quoted and escaped, so it can stand in a script as a
 * JavaScript value; "/" is escaped too, so "</script>" cannot end the script element.
 */
fun String.toJsString(): String = JSONObject.quote(this)

/**
 * A custom attribute's value as a JavaScript value, the same way ValueFormatter.ENTRY_FORMATTER
 * writes it: a string as a JSON string literal, a number as written, null as null.
 */
fun ConfigValue.toJsValue(): String = when (this) {
    is StringValue -> value.toJsString()
    is NumberValue -> value.toString()
    NullValue -> "null"
}
