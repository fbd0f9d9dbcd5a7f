/*
 * Delivers the first location fix to a reply callback and then stops listening. It also cancels
 * the pending timeout, so DispatchTask kind 0 does not reply as well. The reply map is built the
 * same way as in that timeout path.
 */
package app.bridge

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import app.bridatec.bridge.ReplyHandler
import com.selvarix.mengman.MainActivity

internal class SingleLocationListener(
    private val locationManager: LocationManager,
    private val activity: MainActivity,
    private val callback: ReplyHandler
) : LocationListener {

    /** Takes back the posted timeout (DispatchTask kind 0), so a fix and the timeout never both reply. */
    var cancelTimeout: Runnable? = null

    override fun onLocationChanged(location: Location) {
        // Unregisters before replying, so later fixes from the same request are ignored.
        locationManager.removeUpdates(this)
        cancelTimeout?.run()
        val result = activity.buildLocationMap(
            location.latitude,
            location.longitude
        )
        result["lat"] = location.latitude.toString()
        result["lng"] = location.longitude.toString()
        callback.success(result)
    }

    /**
     * The provider callbacks are empty; older API levels declare them without defaults, so they
     * must be overridden.
     */
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
