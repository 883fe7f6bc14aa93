/*
 * Hosts the Flutter UI and answers its native requests over one method channel, routing each call
 * by name to a handler that replies with a boolean. Creation wires up the wear data layer, saves
 * any deep link path and starts the widget migration; later intents save their deep link too. A
 * widget refresh stores the items from Dart, reloads them, forces every home screen widget to
 * redraw and, once the data layer is set up, sends the items to the watch. Timer updates start or
 * stop a foreground service, and two native ad factories are registered with the engine and
 * removed on cleanup.
 */
package com.garbeno.mate_client

import android.content.Intent
import android.os.Bundle

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.gms.wearable.Wearable
import com.google.android.play.core.review.ReviewManagerFactory
import com.garbeno.mate_client.ad.TodoItemOptionsFactory
import com.garbeno.mate_client.ad.UnderMainTabNativeAdV2Factory
import com.garbeno.mate_client.todotimer.TodoTimerService
import com.garbeno.mate_client.wear.DataLayerManager
import com.garbeno.mate_client.widget.SharedPrefsUtil
import com.garbeno.mate_client.widget.TodoMateAppWidget
import com.garbeno.mate_client.widget.TodoMateAppWidgetRepository

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

import java.util.HashMap

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : FlutterActivity() {

    /**
     * One instance serves both to find this widget's Glance ids by its class and to redraw them.
     */
    private val appWidget = TodoMateAppWidget()

    /**
     * The returned job lives in lifecycleScope, so it is cancelled when the activity is destroyed.
     */
    private fun migrateFlutterWidgetInfo(): Job = lifecycleScope.launch {
        // The block runs again on every resume and is cancelled on pause, so the migration repeats
        // each time the activity comes back to the front.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val widgetManager = GlanceAppWidgetManager(context)
            val widgetIds = widgetManager.getGlanceIds(appWidget.javaClass)
            widgetIds.forEach { id ->
                TodoMateAppWidgetRepository.migrateFlutterWidgetInfo(
                    widgetManager.getAppWidgetId(id), false
                )
            }
            // The old stored info is cleared only when at least one widget exists: with two
            // widgets both are migrated and then it is removed, while with none it stays for a
            // later resume.
            if (widgetIds.isNotEmpty()) { SharedPrefsUtil.removeFlutterWidgetInfo() }
        }
    }

    /**
     * The ids given here must match the ones removed in cleanUpFlutterEngine.
     */
    private fun configureNativeAdFactories(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine,
            UnderMainTabNativeAdV2Factory.FACTORY_ID,
            UnderMainTabNativeAdV2Factory(this)
        )
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine,
            TodoItemOptionsFactory.FACTORY_ID,
            TodoItemOptionsFactory(this)
        )
    }

    /**
     * Only a view intent carrying both an action and a URI with a path saves anything; any missing
     * piece returns silently.
     */
    private fun handleAppLinkIntent() {
        val action = intent.action ?: return
        val data = intent.data ?: return
        if (Intent.ACTION_VIEW == action) { SharedPrefsUtil.saveDeepLink(data.path ?: return) }
    }

    /**
     * The call's arguments are ignored and the reply is always true.
     */
    private fun handleClearPushNotifications(call: MethodCall, result: MethodChannel.Result) {
        NotificationManagerCompat.from(this).cancelAll()
        result.success(true)
    }

    /**
     * Launching in lifecycleScope means the reply is only sent if the activity outlives the work.
     */
    private fun handleRefreshExtensions(call: MethodCall, result: MethodChannel.Result): Job {
        return lifecycleScope.launch {
            // Runs once per call and then replies.
            // This is null when the arguments are not a map, and the null is passed on to the
            // store unchanged.
            val widgetTodoItemsMap = call.arguments as? HashMap<String, Any>
            TodoMateAppWidgetRepository.storeWidgetTodoItems(widgetTodoItemsMap)
            // Reloading after storing makes the widget and the watch read the items just written.
            TodoMateAppWidgetRepository.loadWidgetTodoItems()
            updateAppWidgetImmediately()
            // Depends on onCreate having called DataLayerManager.init.
            if (DataLayerManager.isInitialized()) {
                DataLayerManager.sendTodoItems()
            }
            result.success(true)
        }
    }

    private fun handleRequestAppReview(call: MethodCall, result: MethodChannel.Result) {
        val manager = ReviewManagerFactory.create(this)
        manager.requestReviewFlow().addOnCompleteListener {
            if (it.isSuccessful) {
                val reviewInfo = it.result
                manager.launchReviewFlow(this, reviewInfo)
                // The reply is sent right after starting the flow, without waiting for the user to
                // finish it.
                result.success(true)
            } else { result.success(false) }
        }
    }

    /**
     * A null start time stops the service and replies true, and the true return tells the caller
     * it is done.
     */
    private fun maybeStopTimer(startTime: Long?, result: MethodChannel.Result): Boolean {
        return if (startTime == null) { stopTimer().also { result.success(true) }; true } else { false }
    }

    private fun stopTimer() { stopService(Intent(this, TodoTimerService::class.java)) }

    /**
     * The theme is saved only when it is an Int that differs from the stored one; any other
     * argument shape is skipped, yet the reply is still true.
     */
    private fun updateForceTheme(call: MethodCall, result: MethodChannel.Result) {
        (call.arguments as? HashMap<String, Any?>)
            ?.get("theme")
            ?.let { it as? Int }
            ?.let { if (SharedPrefsUtil.getForceTheme() != it) SharedPrefsUtil.saveForceTheme(it) }
        result.success(true)
    }

    private fun updateTodoTimer(call: MethodCall, result: MethodChannel.Result) {
        val todoTimer = (call.arguments as? HashMap<String, Any?>)
            ?.get("todoTimer")
            ?.let { it as? HashMap<String, Any?> }
        // A missing or non-map timer entry stops the service.
        if (todoTimer == null) {
            stopTimer()
            return result.success(true)
        }
        // Dart sends small ints as Int and larger ones as Long. A missing start time means a paused
        // timer (-1).
        val startTime = todoTimer["startTime"]?.let { (it as? Number)?.toLong() } ?: -1L
        val todoItemId = todoTimer["todoItemId"] as? String
        val todoItemContent = todoTimer["todoItemContent"] as? String
        // A value that is not an Int becomes null here.
        val savedDurationSeconds = todoTimer["savedDuration"] as? Int
        if (maybeStopTimer(startTime, result)) return
        // The service receives the start timestamp, item id, item text and saved seconds as extras
        // with its notification action.
        val intent = Intent(this, TodoTimerService::class.java).apply {
            action = TodoTimerService.ACTION_SHOW_NOTIFICATION
            putExtra(TodoTimerService.EXTRA_START_TIMESTAMP, startTime)
            putExtra(TodoTimerService.EXTRA_TODO_ITEM_ID, todoItemId)
            putExtra(TodoTimerService.EXTRA_TODO_ITEM_CONTENT, todoItemContent)
            putExtra(TodoTimerService.EXTRA_SAVED_DURATION_SECONDS, savedDurationSeconds)
        }
        // Starts the service as a foreground service through ContextCompat.
        ContextCompat.startForegroundService(this, intent)
        result.success(true)
    }

    /**
     * Suspends, so it must run inside a coroutine such as the one in handleRefreshExtensions.
     */
    private suspend fun updateAppWidgetImmediately() {
        val widgetManager = GlanceAppWidgetManager(context)
        val widgetIds = widgetManager.getGlanceIds(appWidget.javaClass)
        widgetIds.forEach { widgetId ->
            // Writing a fresh timestamp changes the widget state so the update is not skipped
            updateAppWidgetState(context, widgetId) { prefs ->
                prefs[longPreferencesKey("now")] = System.currentTimeMillis()
            }
            // Redraws each widget after its state has been changed.
            appWidget.update(context, widgetId)
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins are registered first because the ad factories look up the ads plugin on this
        // engine.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        configureNativeAdFactories(flutterEngine)
        NativeMethodChannel.configureChannel(flutterEngine)
        // If the channel was not created, no handler is set and Dart calls get no answer.
        NativeMethodChannel.methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "requestAppReview" -> handleRequestAppReview(call, result)
                "forceTheme" -> updateForceTheme(call, result)
                "clearPushNotifications" -> handleClearPushNotifications(call, result)
                "refreshExtensions" -> handleRefreshExtensions(call, result)
                "updateTodoTimer" -> updateTodoTimer(call, result)
            }
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine)
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, UnderMainTabNativeAdV2Factory.FACTORY_ID)
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, TodoItemOptionsFactory.FACTORY_ID)
    }

    /**
     * The data layer is set up before anything can send to the watch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataLayerClient = Wearable.getDataClient(this)
        DataLayerManager.init(dataLayerClient)
        handleAppLinkIntent()
        // The migration is started here and then follows the resume cycle.
        migrateFlutterWidgetInfo()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // handleAppLinkIntent reads getIntent(), which is the launching intent until it is replaced.
        setIntent(intent)
        handleAppLinkIntent()
    }

}
