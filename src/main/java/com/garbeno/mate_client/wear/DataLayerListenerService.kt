package com.garbeno.mate_client.wear

import android.annotation.SuppressLint
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.garbeno.mate_client.NativeMethodChannel
import com.garbeno.mate_client.widget.TodoMateAppWidget
import com.garbeno.mate_client.widget.TodoMateAppWidgetRepository
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DataLayerListenerService : WearableListenerService() {

    /**
     * Used only to look up this widget's Glance ids and to redraw them.
     */
    private val appWidget = TodoMateAppWidget()
    private val repository = TodoMateAppWidgetRepository
    /**
     * Starts when the service object is built, before onCreate, so an event emitted before init
     * fails the isInitialized check and is dropped.
     */
    private val eventJob = CoroutineScope(Dispatchers.Main).launch {
        repository.listRowItemEvent.collect {
            sendTodoItemsIfInitialized()
        }
    }


    private fun prepareMethodChannel(context: Context) {

        // Loader initialization must complete before the engine is built and the default Dart
        // entrypoint runs.
        val loader = FlutterLoader()
        loader.startInitialization(context)
        loader.ensureInitializationComplete(context, emptyArray())
        val engine = FlutterEngine(context.applicationContext)
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())

        NativeMethodChannel.configureChannel(engine)
        // The handler is created and attached only while the shared holder is empty, so a later
        // onCreate keeps the handler already stored.
        if (NativeMethodChannel.methodCallHandlerOnService == null) {
            NativeMethodChannel.methodCallHandlerOnService =
                MethodChannel.MethodCallHandler { call, result ->
                    when (call.method) {
                        "refreshExtensions" -> handleRefreshExtensions(call, result)
                        "clearPushNotifications" -> result.success(false)
                    }
                }
            NativeMethodChannel.methodChannel?.setMethodCallHandler(NativeMethodChannel.methodCallHandlerOnService)
        }
    }

    private fun handleRefreshExtensions(call: MethodCall, result: MethodChannel.Result) {
        // The coroutine only starts here, and result.success(true) below returns before the
        // storing, redraw and send finish.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            // The cast gives null when arguments is not a HashMap, and that null is passed on to
            // storeWidgetTodoItems.
            val arguments = call.arguments as? HashMap<String, Map<String, String>>
            repository.storeWidgetTodoItems(arguments)
            repository.loadWidgetTodoItems()
            // Redraws each placed instance of this widget so it shows the items that were just
            // reloaded.
            GlanceAppWidgetManager(this@DataLayerListenerService).getGlanceIds(appWidget.javaClass).forEach {
                appWidget.update(this@DataLayerListenerService, it)
            }

            sendTodoItemsIfInitialized()

        }
        result.success(true)
    }

    /**
     * Returns before sending or redrawing when DataLayerManager has no client; otherwise sends the
     * items, then redraws the widgets.
     */
    private suspend fun sendTodoItemsIfInitialized() {
        DataLayerManager.let {
            if (!it.isInitialized()) return
            it.sendTodoItems()
            GlanceAppWidgetManager(this@DataLayerListenerService).getGlanceIds(appWidget.javaClass).forEach { glanceId ->
                appWidget.update(this@DataLayerListenerService, glanceId)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        DataLayerManager.init(Wearable.getDataClient(this))
        prepareMethodChannel(this)
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        super.onMessageReceived(messageEvent)
        // A message on this path gets the same response as a data item on the same path in
        // onDataChanged.
        if (messageEvent.path == "/requestTodoItems") {
            CoroutineScope(Dispatchers.Main.immediate).launch {
                sendTodoItemsIfInitialized()
            }
        }
    }

    // Listening data changes from the DataLayer
    @SuppressLint("VisibleForTests")
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        for (event in dataEvents) {
            // Events whose URI has no path are skipped.
            when (event.dataItem.uri.path ?: continue) {
                "/requestTodoItems" -> {
                    CoroutineScope(Dispatchers.Main.immediate).launch {
                        sendTodoItemsIfInitialized()
                    }
                }
                "/checkTodoItem" -> {
                    val map = DataMapItem.fromDataItem(event.dataItem).dataMap
                    // A missing item id skips only this event, and the rest of the buffer is still
                    // handled.
                    val todoItemId = map.getString("checkTodoItemId") ?: continue
                    val isDone = map.getBoolean("checkTodoItemIsDone")
                    val userId = map.getString("userID")
                    CoroutineScope(Dispatchers.Main.immediate).launch {
                        // Without a userID nothing is updated, even when an id and flag are
                        // present.
                        userId?.let { repository.updateIsDone(this@DataLayerListenerService, it,todoItemId, isDone) }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        eventJob.cancel()
    }
}
