package app.bridatec.util

import android.content.Context
import app.bridatec.config.ValueFormatter
import java.security.MessageDigest

/**
 * The identifier-hash cache, kept in SharedPreferences. An entry belongs to one identifier, project
 * name and (normalized) API base URL; its key is the SHA-256 hex of the three, so a hash fetched for
 * one server or project is never used for another.
 */
object BridatecHelper {
    private const val PREFERENCES_NAME = "bridatec_identifier_hash"

    /** The cached hash, or null when none was stored for these values. */
    fun getCachedIdentifierHash(
        context: Context,
        identifier: String,
        projectName: String,
        apiBaseUrl: String
    ): String? = preferences(context).getString(cacheKey(identifier, projectName, apiBaseUrl), null)

    /** Stores [identifierHash] for these values; getCachedIdentifierHash returns it from then on. */
    fun storeIdentifierHash(
        context: Context,
        identifier: String,
        projectName: String,
        apiBaseUrl: String,
        identifierHash: String
    ) {
        preferences(context).edit()
            .putString(cacheKey(identifier, projectName, apiBaseUrl), identifierHash)
            .apply()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    // The parts are joined with newlines before hashing.
    private fun cacheKey(identifier: String, projectName: String, apiBaseUrl: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$apiBaseUrl\n$projectName\n$identifier".toByteArray(Charsets.UTF_8))
        return "identifier_hash_" + digest.joinToString("") { ValueFormatter.HEX_FORMATTER.format(it) }
    }
}
