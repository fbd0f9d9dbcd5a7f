package com.lorradex.util

/**
 * Makes header values sendable: okhttp accepts only tab and printable ASCII (0x20-0x7e) in a
 * value, so every other character is sent as percent-encoded UTF-8. A value okhttp accepts is
 * returned unchanged.
 */
object HeaderValueEncoder {
    private val HEX = "0123456789ABCDEF".toCharArray()

    @JvmStatic
    fun encode(value: String): String {
        if (value.all { isAllowed(it) }) return value
        val out = StringBuilder(value.length + 16)
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (isAllowed(c)) {
                out.append(c)
                i++
                continue
            }
            // A whole code point (a surrogate pair counts as one) is encoded at a time.
            val end = i + Character.charCount(value.codePointAt(i))
            for (b in value.substring(i, end).toByteArray(Charsets.UTF_8)) {
                val v = b.toInt() and 0xff
                out.append('%').append(HEX[v shr 4]).append(HEX[v and 0x0f])
            }
            i = end
        }
        return out.toString()
    }

    private fun isAllowed(c: Char): Boolean = c == '\t' || c in '\u0020'..'\u007e'
}
