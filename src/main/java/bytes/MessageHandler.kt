package bytes

/** The reply to one method call: a result, an error, or not implemented. */
interface MessageHandler {
    fun onMessage(message: Any?)

    fun onError(errorCode: String?, errorMessage: String?, errorDetails: Any?)

    fun onEmpty()
}
