package com.garbeno.mate_client

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.garbeno.mate_client.widget.SharedPrefsUtil
import com.garbeno.mate_client.widget.TodoMateAppWidgetRepository
import com.google.android.gms.wearable.Wearable
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): MainActivity under Robolectric with the Flutter stand-in, and the Dart side played here,
 * sending each channel method once and printing each reply and what it did.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("todomate://open/todoTimer/t1"))
        // setup() creates, starts and resumes the activity with the link, so the deep-link path is
        // already saved by the first print.
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        val engine = activity.flutterEngine!!
        val plugin = engine.plugins.get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin
        val flutterPrefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        println("MainActivity started; deep link saved: ${flutterPrefs.getString("flutter.deepLink", null)}")
        // Prints only the factory ids the plugin knows, so an empty list means neither factory was
        // registered.
        println("native ad factories: ${listOf("underMainTabV2", "todoItemOptions").filter { plugin.getNativeAdFactory(it) != null }}")

        println("forceTheme {theme: 2} -> ${callFromDart(engine, "forceTheme", hashMapOf("theme" to 2))}; saved theme ${SharedPrefsUtil.getForceTheme()}")
        println("clearPushNotifications -> ${callFromDart(engine, "clearPushNotifications")}")

        val reply = callFromDart(engine, "refreshExtensions", todoArguments())
        val watch = Wearable.getDataClient(activity)
        waitUntil { watch.getDataItem(Uri.parse("wear:/todoItems")).result != null }
        val rows = TodoMateAppWidgetRepository.listRowItemEvent.value.map { "${it.content}${if (it.isDone) " (done)" else ""}" }
        println("refreshExtensions -> $reply; stored ${SharedPrefsUtil.getTodoItemJson()!!.length} chars of JSON; today's rows $rows; sent to the watch")

        // Using the current time as startTime gives a running timer. The printed short class name
        // shows which service the call started.
        val timer = hashMapOf<String, Any?>("startTime" to System.currentTimeMillis(), "todoItemId" to "t1", "todoItemContent" to "Read", "savedDuration" to 60)
        println("updateTodoTimer {todoTimer} -> ${callFromDart(engine, "updateTodoTimer", hashMapOf("todoTimer" to timer))}; started ${shadowOf(activity).nextStartedService.component!!.shortClassName}")
        // The empty map stops the same service, and the second print shows it.
        println("updateTodoTimer {} -> ${callFromDart(engine, "updateTodoTimer", hashMapOf<String, Any?>())}; stopped ${shadowOf(activity).nextStoppedService.component!!.shortClassName}")
        println("requestAppReview -> ${callFromDart(engine, "requestAppReview")} (no Play Store here)")
    }
}
