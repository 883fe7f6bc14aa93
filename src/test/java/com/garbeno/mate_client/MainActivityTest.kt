/*
 * Drives MainActivity under Robolectric and plays the Dart side of the "com.garbeno.mate" channel
 * through callFromDart, checking both the reply and the effect of each native method. JUnit builds
 * a new instance for each test, so every test gets its own activity and engine. Results are read
 * where the native code leaves them: Flutter's shared preferences, SharedPrefsUtil, the widget
 * repository's row flow, the Wearable data layer, the notification manager, and the services the
 * activity starts or stops.
 */
package com.garbeno.mate_client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garbeno.mate_client.todotimer.TodoTimerService
import com.garbeno.mate_client.widget.SharedPrefsUtil
import com.garbeno.mate_client.widget.TodoMateAppWidgetRepository
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * setup() takes the activity through create, start and resume, so the engine exists by the
     * next line. If it does not, the !! fails while the test instance is being built.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val engine = controller.get().flutterEngine!!

    @Test
    fun startConfiguresTheEngineAndSavesDeepLinkPaths() {
        // The factories are looked up on the plugin instance the engine holds, by the ids that
        // Dart's ads use.
        val plugin = engine.plugins.get(GoogleMobileAdsPlugin::class.java) as GoogleMobileAdsPlugin
        assertNotNull(plugin.getNativeAdFactory("underMainTabV2"))
        assertNotNull(plugin.getNativeAdFactory("todoItemOptions"))

        val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("todomate://open/todoTimer/abc"))
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        assertEquals("/todoTimer/abc", flutterPrefs.getString("flutter.deepLink", null))

        // newIntent on the running activity overwrites the saved path, so a link that arrives
        // while the app is open is caught too.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("todomate://open/todoTimer/xyz")))
        assertEquals("/todoTimer/xyz", flutterPrefs.getString("flutter.deepLink", null))
    }

    @Test
    fun forceThemeSavesOnlyAnIntTheme() {
        // An Int theme is saved and answered with true. The String "1" is also answered with true,
        // but it leaves the saved 2 unchanged.
        assertEquals(true, callFromDart(engine, "forceTheme", hashMapOf("theme" to 2)))
        assertEquals(2, SharedPrefsUtil.getForceTheme())
        assertEquals(true, callFromDart(engine, "forceTheme", hashMapOf("theme" to "1")))
        assertEquals(2, SharedPrefsUtil.getForceTheme())
    }

    @Test
    fun clearPushNotificationsCancelsAll() {
        // The channel is created first because Android 8 and later need one before a notification
        // can be posted.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT))
        manager.notify(7, Notification.Builder(context, "push").setSmallIcon(android.R.drawable.ic_dialog_info).build())

        assertEquals(true, callFromDart(engine, "clearPushNotifications"))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun refreshExtensionsStoresTheItemsMakesTodaysRowsAndSendsThemToTheWatch() {
        assertEquals(true, callFromDart(engine, "refreshExtensions", todoArguments()))

        val json = SharedPrefsUtil.getTodoItemJson()!!
        assertTrue(json.contains("\"allTodoItems\""))
        assertEquals(listOf("b", "a", "c"), TodoMateAppWidgetRepository.listRowItemEvent.value.map { it.id })
        assertEquals("#FF00FF00", TodoMateAppWidgetRepository.listRowItemEvent.value[0].color)

        val watchItem = { Wearable.getDataClient(context).getDataItem(Uri.parse("wear:/todoItems")).result }
        waitUntil { watchItem()?.let { DataMapItem.fromDataItem(it).dataMap.getString("todoItems") } == json }

        // A later resume does not store the call's items again over newer ones.
        TodoMateAppWidgetRepository.storeWidgetTodoItems(hashMapOf("allTodoItems" to emptyList<Any>()))
        val newer = SharedPrefsUtil.getTodoItemJson()
        controller.pause().resume()
        // idle() runs whatever the resume posted to the main looper before the stored JSON is
        // compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(newer, SharedPrefsUtil.getTodoItemJson())
    }

    @Test
    fun updateTodoTimerStartsTheTimerServicePausedWithoutAStartTimeAndAMissingTimerStopsIt() {
        // savedDuration is in seconds, which is what the EXTRA_SAVED_DURATION_SECONDS extra
        // carries.
        val timer = hashMapOf<String, Any?>("startTime" to 1_000L, "todoItemId" to "t1", "todoItemContent" to "Read", "savedDuration" to 60)
        assertEquals(true, callFromDart(engine, "updateTodoTimer", hashMapOf("todoTimer" to timer)))

        // nextStartedService removes the oldest recorded start, so each later read returns the
        // intent from the call just before it.
        val started = shadowOf(controller.get()).nextStartedService
        assertEquals(TodoTimerService.ACTION_SHOW_NOTIFICATION, started.action)
        assertEquals(1_000L, started.getLongExtra(TodoTimerService.EXTRA_START_TIMESTAMP, 0))
        assertEquals("Read", started.getStringExtra(TodoTimerService.EXTRA_TODO_ITEM_CONTENT))
        assertEquals(60, started.getIntExtra(TodoTimerService.EXTRA_SAVED_DURATION_SECONDS, 0))

        // Dart sends a small start time as an Int.
        timer["startTime"] = 5_000
        callFromDart(engine, "updateTodoTimer", hashMapOf("todoTimer" to timer))
        // The Int 5000 reaches the intent as the Long 5000.
        assertEquals(5_000L, shadowOf(controller.get()).nextStartedService.getLongExtra(TodoTimerService.EXTRA_START_TIMESTAMP, 0))

        // A paused timer comes without a start time.
        timer.remove("startTime")
        assertEquals(true, callFromDart(engine, "updateTodoTimer", hashMapOf("todoTimer" to timer)))
        // -1 in EXTRA_START_TIMESTAMP marks a timer that is paused.
        assertEquals(-1L, shadowOf(controller.get()).nextStartedService.getLongExtra(TodoTimerService.EXTRA_START_TIMESTAMP, 0))

        assertEquals(true, callFromDart(engine, "updateTodoTimer", hashMapOf<String, Any?>()))
        assertEquals(TodoTimerService::class.java.name, shadowOf(controller.get()).nextStoppedService.component!!.className)
    }

    @Test
    fun nativeCallsReachTheDartSide() {
        // The handler records each call NativeMethodChannel sends on the channel, in order, and
        // answers success so no caller is left waiting.
        val received = mutableListOf<Pair<String, Any?>>()
        MethodChannel(engine.dartExecutor.dartMessenger, "com.garbeno.mate")
            .setMethodCallHandler { call, result -> received += call.method to call.arguments; result.success(null) }

        NativeMethodChannel.callUpdateIsDone("b", true)
        NativeMethodChannel.logEvent("widget_opened")
        assertEquals(
            listOf("updateIsDone" to mapOf("todoItemID" to "b", "isDone" to true), "logEvent" to mapOf("name" to "widget_opened")),
            received,
        )
    }

    @Test
    fun requestAppReviewRepliesFalseWithoutThePlayStore() {
        // In this environment the review request is answered with false rather than an error.
        assertEquals(false, callFromDart(engine, "requestAppReview"))
    }
}
