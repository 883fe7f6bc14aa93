/*
 * Sends calls from native Android code to the Dart side over one method channel. configureChannel
 * must run with the engine first. After that, callUpdateIsDone and logEvent each post a named call
 * with a map of arguments.
 */
package com.garbeno.mate_client

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object NativeMethodChannel {
    private const val CHANNEL_NAME = "com.garbeno.mate"
    var methodChannel: MethodChannel? = null
    var methodCallHandlerOnService: MethodChannel.MethodCallHandler? = null

    fun configureChannel(flutterEngine: FlutterEngine) {
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
    }

    /**
     * Launches on Dispatchers.Main.immediate so the call runs on the main thread, and runs inline
     * when already on it. Before configureChannel has run, the safe call sends nothing, but the
     * returned Job still completes.
     */
    fun callUpdateIsDone(todoItemId: String, isDone: Boolean): Job {
        return CoroutineScope(Dispatchers.Main.immediate).launch {
            methodChannel?.invokeMethod(
                "updateIsDone",
                mapOf("todoItemID" to todoItemId, "isDone" to isDone),
            )
        }
    }

    fun logEvent(name: String): Job {
        return CoroutineScope(Dispatchers.Main.immediate).launch {
            methodChannel?.invokeMethod(
                "logEvent",
                mapOf("name" to name),
            )
        }
    }
}
