package app.bridatec.config

import bridatec.toJsString

/** The value as a JSON string literal; the same thing as toJsString. */
internal val String.jsonStringLiteral: String
    get() = toJsString()
