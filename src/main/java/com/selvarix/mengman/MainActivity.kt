package com.selvarix.mengman

import headers.VolumeKeysStreamHandler

import app.bridge.MainChannelHandler
import handlers.OrientationReceiver

import android.content.IntentFilter
import android.graphics.Color
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.EventChannel.EventSink

import io.flutter.plugin.common.EventChannel

import compat.ReceiverRegistrar

import tasks.DelayedRunnable

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

import java.util.LinkedHashMap
import java.util.Locale

class MainActivity : FlutterActivity() {
   var rotationBallChannel: MethodChannel? = null
   var rotationControlChannel: MethodChannel? = null
   var splashView: ImageView? = null
   var volumeKeysEnabled = false
   var volumeKeyHandler: EventSink? = null
   val startupOverlayChannelName = "com.selvarix.mengman/startup_overlay"
   val volumeConfigChannelName = "com.selvarix.mengman/volume_config"
   val volumeKeysChannelName = "com.selvarix.mengman/volume_keys"
   val mediaScannerChannelName = "com.selvarix.mengman/media_scanner"
   val audioProcessorChannelName = "com.selvarix.mengman/audio_processor"
   val settingsChannelName = "com.selvarix.mengman/settings"
   val rotationControlChannelName = "com.selvarix.mengman/rotation_control"
   val rotationBallChannelName = "com.selvarix.mengman/rotation_ball"
   val locationChannelName = "com.selvarix.mengman/location"
   val wechatAuthChannelName = "com.selvarix.mengman/wechat_auth"
   val payChannelName = "com.selvarix.mengman/pay"
   val customerServiceChannelName = "com.selvarix.mengman/customer_service"
   var immersiveEnabled = true
   val orientationReceiver = OrientationReceiver(this, 0)

   fun hideSystemBars() {
      // Existing flags are kept except the light navigation bar, and 5890 is added: hide navigation,
      // layout stable, layout hide navigation, layout fullscreen and immersive sticky. From API 30
      // the navigation bars are also hidden through the insets controller.
      this.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility() and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv() or 5890)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         val controller = this.getWindow().getInsetsController()
         controller?.hide(WindowInsets.Type.navigationBars())
      }

   }

   /**
    * lat and lng are always present, in insertion order. city and district are added only when
    * geocoding returns an address. city falls back to the admin area and then to "". On any
    * geocoder failure only the coordinates are returned. For example, (31.2, 121.5) always yields
    * "31.2" and "121.5".
    */
   fun buildLocationMap(lat: Double, lng: Double): LinkedHashMap<String, String> {
      val result = LinkedHashMap<String, String>()
      result["lat"] = lat.toString()
      result["lng"] = lng.toString()
      if (!Geocoder.isPresent()) {
         return result
      } else {
         // Place names are requested in the Locale.CHINA form.
         val geocoder = Geocoder(this, Locale.CHINA)

         try {
            val addresses = geocoder.getFromLocation(lat, lng, 1)
            if (addresses != null && !addresses.isEmpty()) {
               val addr = addresses.get(0)
               var city = if (addr.getLocality() == null) addr.getAdminArea() else addr.getLocality()
               if (city == null) {
                  city = ""
               }

               result.put("city", city)
               var district = if (addr.getSubLocality() == null) "" else addr.getSubLocality()
               if (district == null) {
                  district = ""
               }

               result["district"] = district
            }
         } catch (e: Exception) {
            Log.e("MainActivity", "Geocoding failed", e)
         }

         return result
      }
   }

   override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
      super.configureFlutterEngine(flutterEngine)
      val messenger = flutterEngine.dartExecutor.binaryMessenger
      // Only the two rotation channels are kept in fields. The other channels are reachable only
      // through their handlers.
      this.rotationBallChannel = MethodChannel(messenger, this.rotationBallChannelName)
      this.rotationControlChannel = MethodChannel(messenger, this.rotationControlChannelName)
      MethodChannel(messenger, this.startupOverlayChannelName).setMethodCallHandler(MainChannelHandler(this, 4))
      MethodChannel(messenger, this.volumeConfigChannelName).setMethodCallHandler(MainChannelHandler(this, 5))
      MethodChannel(messenger, this.wechatAuthChannelName).setMethodCallHandler(MainChannelHandler(this, 6))
      MethodChannel(messenger, this.payChannelName).setMethodCallHandler(MainChannelHandler(this, 7))
      MethodChannel(messenger, this.customerServiceChannelName).setMethodCallHandler(MainChannelHandler(this, 8))
      this.rotationControlChannel?.setMethodCallHandler(MainChannelHandler(this, 9))
      this.rotationBallChannel?.setMethodCallHandler(MainChannelHandler(this, 10))
      MethodChannel(messenger, this.settingsChannelName).setMethodCallHandler(MainChannelHandler(this, 0))
      MethodChannel(messenger, this.locationChannelName).setMethodCallHandler(MainChannelHandler(this, 1))
      MethodChannel(messenger, this.mediaScannerChannelName).setMethodCallHandler(MainChannelHandler(this, 2))
      MethodChannel(messenger, this.audioProcessorChannelName).setMethodCallHandler(MainChannelHandler(this, 3))
      EventChannel(messenger, this.volumeKeysChannelName).setStreamHandler(VolumeKeysStreamHandler(this, 9))
      val filter = IntentFilter("com.selvarix.mengman.SET_ORIENTATION")
      // API 33 and up register through ReceiverRegistrar. Older versions use the plain call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         ReceiverRegistrar.register(this, this.orientationReceiver, filter)
      } else {
         this.registerReceiver(this.orientationReceiver, filter)
      }

   }

   override fun onCreate(savedInstanceState: Bundle?) {
      // The bars are hidden both before and after super.onCreate, so they stay hidden once the
      // window content is set up.
      this.hideSystemBars()
      super.onCreate(savedInstanceState)
      this.hideSystemBars()
      val splashImageView = ImageView(this)
      splashImageView.setBackgroundColor(Color.rgb(16, 16, 27))
      splashImageView.setImageResource(R.drawable.launch_image)
      splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
      this.splashView = splashImageView
      // A full-screen splash image is laid over the Flutter view. Its removal is left to the
      // runnable posted to the decor view.
      this.addContentView(splashImageView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      this.getWindow().getDecorView().post(DelayedRunnable(this, 4))
   }

   override fun onDestroy() {
      super.onDestroy()

      try {
         // unregisterReceiver throws if the receiver was never registered, for example when
         // configureFlutterEngine did not run. That error is ignored.
         this.unregisterReceiver(this.orientationReceiver)
      } catch (e: Exception) {
      }

   }

   override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
      // Volume keys are consumed while enabled, even with no handler set, so the system volume
      // does not change. Volume up is sent as "up" and volume down as "down".
      if (this.volumeKeysEnabled && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
         val events = this.volumeKeyHandler
         events?.success(if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) "up" else "down")

         return true
      } else {
         return super.onKeyDown(keyCode, event)
      }
   }

   override fun onWindowFocusChanged(hasFocus: Boolean) {
      super.onWindowFocusChanged(hasFocus)
      // The bars are hidden again whenever focus returns, as long as immersive mode is on.
      if (hasFocus && this.immersiveEnabled) {
         this.hideSystemBars()
      }

   }
}
