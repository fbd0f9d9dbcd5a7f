package pigeon

/** An error the Dart side answered on a channel: its code, message and details. */
class ChannelError(
    val code: String,
    override val message: String?,
    val details: Any?,
) : Throwable(message)
