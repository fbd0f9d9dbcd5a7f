package bridatec

/**
 * One retry sequence of the chat screen. A new instance is made by every setupChat call; a
 * scheduled retry runs only while its instance is still the activity's current one, so it is
 * compared by identity, not by value.
 */
class RetryState(val isInitialLoad: Boolean)
