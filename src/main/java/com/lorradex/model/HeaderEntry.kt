package com.lorradex.model

/**
 * One request header: its name and its value as given (not yet encoded).
 */
class HeaderEntry(private val name: String, private val value: String) {
    fun name(): String = name

    fun value(): String = value
}
