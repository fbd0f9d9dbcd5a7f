// Stand-in for the Flutter engine's FlutterActivity (not served on Maven Central): an Activity that
// makes a FlutterEngine, shows a plain view where the Flutter surface would be, calls
// configureFlutterEngine, and forwards permission results to the listeners added to it.
package io.flutter.embedding.android

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.PluginRegistry

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
    private val permissionListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        val surface = View(this)
        surface.setBackgroundColor(Color.BLACK)
        setContentView(surface)
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (listener in ArrayList(permissionListeners)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) return
        }
    }
}
