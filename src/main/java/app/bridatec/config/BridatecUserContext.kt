/*
 * Identifies the chat user; construction throws IllegalArgumentException for an empty or
 * whitespace-only identifier.
 */
package app.bridatec.config

import java.io.Serializable

data class BridatecUserContext(
    val identifier: String,
    val name: String?
) : Serializable {
    init {
        require(identifier.isNotBlank()) { "identifier must not be blank" }
    }
}
