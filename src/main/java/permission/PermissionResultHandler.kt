package permission

import android.app.Activity
import android.content.pm.PackageManager
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import kotlin.coroutines.resume

internal class PermissionResultHandler : RequestPermissionsResultListener {
    var callback: PermissionCallback? = null
    var activity: Activity? = null

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // 1001: request code used for the permission request
        if (requestCode == 1001) {
            val callback = this.callback
            // With no callback waiting, this returns false and the result counts as unhandled.
            if (callback != null) {
                // Any granted permission counts (approximate location grants only the coarse one).
                // An empty grant array counts as denied.
                val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
                callback.continuation.resume(granted)
                // The callback is cleared after resuming, so a repeated result cannot resume the
                // same continuation twice.
                this.callback = null
                return true
            }
        }
        return false
    }
}
