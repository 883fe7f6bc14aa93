package com.garbeno.mate_client

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkerFactory
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.garbeno.mate_client.widget.TodoMateAppWidgetReceiver
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

/** The Dart side of the app's channel: sends a call to the engine's native handler and waits for the reply. */
fun callFromDart(engine: FlutterEngine, method: String, arguments: Any? = null): Any? {
    var reply: Any? = "no reply"
    MethodChannel(engine.dartExecutor.dartMessenger, "com.garbeno.mate")
        .invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "not implemented" }
        })
    waitUntil { reply != "no reply" }
    return reply
}

/** Runs the main looper until the condition holds: parts of some jobs run on background threads. */
fun waitUntil(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in time")
}

/** UTC midnight of the local calendar day, days from today: the date the Flutter side gives a to-do. */
fun dayStamp(days: Int = 0): Double {
    val local = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
    return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        clear()
        set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis.toDouble()
}

fun todo(id: String, content: String, goalId: String?, isDone: Boolean, createTime: Double, date: Double = dayStamp()) =
    hashMapOf<String, Any>("id" to id, "content" to content, "isDone" to isDone, "createTime" to createTime,
        "date" to date, "writerID" to "u1").apply { goalId?.let { put("goalID", it) } }

/**
 * Today: a (goal g1, priority 1), b (g2, priority 2), c (g2, done); yesterday: d. Today's rows are b, a, c and the
 * goal colours are #FFFF0000 (g1) and #FF00FF00 (g2). A new marker each time tells this JSON from earlier ones on
 * the watch, whose data layer lives as long as the process.
 */
fun todoArguments(): HashMap<String, Any> = hashMapOf(
    "marker" to UUID.randomUUID().toString(),
    "goals" to listOf(
        mapOf("id" to "g1", "priority" to 1.0, "color" to 4294901760.0),
        mapOf("id" to "g2", "priority" to 2.0, "color" to 4278255360.0),
    ),
    "allTodoItems" to listOf(
        todo("a", "Walk", "g1", false, 1.0),
        todo("b", "Read", "g2", false, 2.0),
        todo("c", "Cook", "g2", true, 3.0),
        todo("d", "Old", "g1", false, 0.5, dayStamp(-1)),
    ),
)

/** Starts WorkManager as the app's start-up provider would, with its work run at once. */
fun startWorkManager(context: Context, workerFactory: WorkerFactory? = null) = WorkManagerTestInitHelper.initializeTestWorkManager(
    context, Configuration.Builder().setExecutor(SynchronousExecutor()).apply { workerFactory?.let(::setWorkerFactory) }.build()
)

private var lastWidgetId = 40

/** Another id each time: Glance keeps its widget sessions for the life of the process. */
fun nextWidgetId() = ++lastWidgetId

/** Places and binds the widget as a home screen would, and sends the host's update broadcast for it. */
fun placeWidget(context: Context, widgetId: Int) {
    startWorkManager(context)
    val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, TodoMateAppWidgetReceiver::class.java) }
    shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(widgetId, info)
    context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
}
