/*
 * Tests the location and media_scanner channels of MainActivity. Shadows make every Geocoder
 * present with one address, and make scanFile complete at once with a content URI built from the
 * path. getCurrentLocation requests fine and coarse permission with code 1001 when it lacks them.
 * It then waits 10 seconds for a GPS fix, falling back to the last known location or a timeout
 * error.
 */
package com.selvarix.mengman

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationScannerChannelsTest.Geo::class, LocationScannerChannelsTest.Scanner::class])
class LocationScannerChannelsTest {
    /** Every Geocoder finds one address (the app makes a new Geocoder per call). */
    @Implements(Geocoder::class)
    class Geo {
        /**
         * Any coordinates and max count give the same single address.
         */
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int) =
            listOf(Address(Locale.CHINA).apply { locality = "上海市"; subLocality = "浦东新区" })

        companion object {
            @JvmStatic @Implementation
            fun isPresent() = true
        }
    }

    /** A scan that completes at once, as the system's scanner reports. */
    @Implements(MediaScannerConnection::class)
    class Scanner {
        companion object {
            @JvmStatic @Implementation
            fun scanFile(c: Context, paths: Array<String>, types: Array<String>?, l: MediaScannerConnection.OnScanCompletedListener?) {
                l?.onScanCompleted(paths[0], Uri.parse("content://media" + paths[0]))
            }
        }
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    private val dart = DartSide(activity)
    /**
     * GPS is enabled so the channel has a provider to request updates from.
     */
    private val lm = shadowOf(activity.getSystemService(LocationManager::class.java))
        .apply { setProviderEnabled(LocationManager.GPS_PROVIDER, true) }

    private fun locate() = dart.call("com.selvarix.mengman/location", "getCurrentLocation")
    private fun grant(p: String = ACCESS_FINE_LOCATION) = shadowOf(activity.application).grantPermissions(p)
    private fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 121.5 }
    private fun idleFor(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun permissionResult(fine: Int, coarse: Int = fine) {
        // Answers the permission request as the system would, with code 1001 and both permissions.
        activity.onRequestPermissionsResult(1001, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), intArrayOf(fine, coarse))
        dart.idle()
    }

    @Test
    fun fixRepliesPlaceOnce() {
        grant()
        val reply = locate()
        lm.simulateLocation(fix(31.2))
        idleFor(11)
        // lat and lng arrive as strings, with locality and subLocality as city and district.
        // Idling past the 10-second timeout checks that the timeout does not replace this answer
        // with its error map.
        assertEquals(mapOf("lat" to "31.2", "lng" to "121.5", "city" to "上海市", "district" to "浦东新区"), reply.result)
    }

    @Test
    fun timeoutRepliesLastKnownOrError() {
        grant()
        val none = locate()
        idleFor(9)
        // Unanswered at 9 seconds; at 10 the timeout answers with an error map as a success result
        // and removes the update listener.
        assertFalse(none.answered)
        idleFor(1)
        assertEquals(mapOf("error" to "timeout"), none.result)
        assertTrue(lm.getLocationUpdateListeners().isEmpty())
        // With a last known fix set, the timeout answers with it instead of the error.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.5))
        val last = locate()
        idleFor(10)
        assertEquals("30.5", (last.result as Map<*, *>)["lat"])
    }

    @Test
    fun refusedPermissionRepliesError() {
        val reply = locate()
        // Nothing granted: the channel asks with code 1001 and waits for the result.
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        permissionResult(PERMISSION_DENIED)
        assertEquals("PERMISSION_DENIED", reply.errorCode)
    }

    @Test
    fun approximateGrantedAfterAskingGoesOnToTheFix() {
        val reply = locate()
        grant(ACCESS_COARSE_LOCATION)
        // Fine is refused but coarse is granted, which is enough for the channel to go on and
        // answer the next fix.
        permissionResult(PERMISSION_DENIED, PERMISSION_GRANTED)
        lm.simulateLocation(fix(31.2))
        dart.idle()
        assertEquals("31.2", (reply.result as Map<*, *>)["lat"])
    }

    @Test
    fun scanRepliesContentAddress() = assertEquals("content://media/sdcard/a.png",
        dart.call("com.selvarix.mengman/media_scanner", "scanFile", mapOf("path" to "/sdcard/a.png")).result)
}
