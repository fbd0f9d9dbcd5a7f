package mainhandler

import android.os.Handler

/**
 * Holds the main-looper [Handler] that [MainHandlerCompat.createHandler] gives.
 */
class HandlerWrapper(val handler: Handler)
