// Stand-in for the Flutter engine (not served here): no Dart VM, only what the app's code uses, a
// Dart executor whose messenger carries the method channels and a plugin registry.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry()
}
