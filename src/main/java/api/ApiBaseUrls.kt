package api

/** The app's API base URL in one form, so the cache key and the request agree. */
object ApiBaseUrls {
    /**
     * Trims the value and drops trailing slashes, e.g. " https://api.example/ " gives
     * "https://api.example". Normalizing again gives the same result.
     */
    fun normalize(apiBaseUrl: String): String = apiBaseUrl.trim().trimEnd('/')
}
