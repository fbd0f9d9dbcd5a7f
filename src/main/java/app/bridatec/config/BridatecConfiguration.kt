/*
 * Holds the chat view's settings as a Serializable value. Construction trims the locale and falls
 * back to a default when it is blank, and a non-positive timeout is replaced by a default when
 * read.
 */
package app.bridatec.config

import java.io.Serializable

/**
 * Settings for the Bridatec view; Serializable, so every nested value must be Serializable too.
 */
data class BridatecConfiguration(
    val websiteToken: String,
    val baseUrl: String,
    val projectName: String,
    val userContext: BridatecUserContext?,
    val customAttributes: LinkedHashMap<String, ConfigValue>,
    val texts: BridatecTextConfiguration,
    val showNavigationBar: Boolean,
    val backgroundColor: Int,
    private val timeoutIntervalSeconds: Long,
    var locale: String,
    val apiBaseUrl: String
) : Serializable {
    /**
     * A zero or negative timeout becomes 30; for example, 0 gives 30 and 45 stays 45.
     */
    val timeoutIntervalSecondsSafe: Long
        get() = if (timeoutIntervalSeconds > 0) timeoutIntervalSeconds else 30L

    init {
        // A locale of only whitespace becomes zh_CN.
        locale = locale.trim().ifEmpty { "zh_CN" }
    }
}
