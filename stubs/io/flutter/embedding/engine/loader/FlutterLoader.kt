// Stand-in for Flutter's FlutterLoader (not served here): no engine library to load, but the order of
// the calls is kept, initialisation must be started before it is completed.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    private var started = false

    fun startInitialization(applicationContext: Context) {
        started = true
    }

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
    }
}
