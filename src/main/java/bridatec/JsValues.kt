package bridatec

import org.json.JSONObject

/**
 * The string as a JSON string literal, quoted and escaped, so it can stand in a script as a
 * JavaScript value; "/" is escaped too, so "</script>" cannot end the script element.
 */
fun String.toJsString(): String = JSONObject.quote(this)
