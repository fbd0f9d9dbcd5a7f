// Stand-in for the Flutter engine (not served on Maven Central): it holds only the Dart executor
// whose messenger the app's channels are registered on.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
}
