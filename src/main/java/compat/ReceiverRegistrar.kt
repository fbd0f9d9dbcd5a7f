package compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** Receiver registration for API 33 and up, where the export flag must be given. */
object ReceiverRegistrar {
    /**
     * Registers [receiver] as not exported: the app's own broadcasts still reach it, other apps'
     * do not. Callers check API 33 first.
     */
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
}
