package com.garbeno.mate_client.wear

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.garbeno.mate_client.NativeMethodChannel
import com.garbeno.mate_client.data.FirestoreUpdateWorker
import com.garbeno.mate_client.startWorkManager
import com.garbeno.mate_client.todo
import com.garbeno.mate_client.todoArguments
import com.garbeno.mate_client.waitUntil
import com.garbeno.mate_client.widget.SharedPrefsUtil
import com.garbeno.mate_client.widget.TodoMateAppWidgetRepository
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataLayerListenerServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Worker class name and input data of each started work, in start order; the check test
     * compares the whole list, so an extra enqueue fails it.
     */
    private val enqueued = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val service: DataLayerListenerService

    init {
        // Records each work that WorkManager starts, and does none of it.
        startWorkManager(context, object : WorkerFactory() {
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker {
                // Recorded before the dummy worker is returned, so FirestoreUpdateWorker's own
                // work never runs.
                enqueued += workerClassName to workerParameters.inputData.keyValueMap
                return object : Worker(appContext, workerParameters) { override fun doWork() = Result.success() }
            }
        })
        // The service installs its channel handler once a process; each test starts a fresh app.
        NativeMethodChannel.methodCallHandlerOnService = null
        // Must follow the reset above: create() runs onCreate, and the third test calls the
        // handler that this service installs.
        service = Robolectric.buildService(DataLayerListenerService::class.java).create().get()
    }

    /** The to-do JSON that the watch reads, and the time it was put. */
    private fun onWatch(): Pair<String?, Long>? =
        Wearable.getDataClient(context).getDataItem(Uri.parse("wear:/todoItems")).result
            ?.let { DataMapItem.fromDataItem(it).dataMap }?.let { it.getString("todoItems") to it.getLong("todoItemsTimestamp") }

    /**
     * The stub data client stores the item but tells no listener, so the event is handed to the
     * service by hand.
     */
    private fun checkFromWatch(fill: DataMap.() -> Unit) {
        val request = PutDataMapRequest.create("/checkTodoItem").apply { dataMap.fill() }
        val item = Wearable.getDataClient(context).putDataItem(request.asPutDataRequest()).result
        service.onDataChanged(DataEventBuffer(listOf(DataEvent(item))))
    }

    @Test
    fun theWatchGetsTheStoredItemsOnRequestAndEachNewSetOfRows() {
        // The service pushes the rows it starts with; the request below is then the only push.
        shadowOf(Looper.getMainLooper()).idle()
        // Stored before the request, so the reply must carry these rows.
        SharedPrefsUtil.saveWidgetTodoItems(todoArguments())
        service.onMessageReceived(MessageEvent("/requestTodoItems"))
        waitUntil { onWatch()?.first == SharedPrefsUtil.getTodoItemJson() }
        // The push also carries the time it was put; zero would mean the stub's getLong found no
        // timestamp.
        assertTrue(onWatch()!!.second > 0)

        // A replacement set with a single row, "e".
        SharedPrefsUtil.saveWidgetTodoItems(hashMapOf("allTodoItems" to listOf(todo("e", "New", null, false, 1.0))))
        // No request this time: the second push must come from the repository reload alone.
        TodoMateAppWidgetRepository.loadWidgetTodoItems()
        waitUntil { onWatch()?.first == SharedPrefsUtil.getTodoItemJson() }
    }

    @Test
    fun aCheckFromTheWatchEnqueuesTheFirestoreUpdateOnlyWithAUser() {
        checkFromWatch { putString("checkTodoItemId", "b"); putBoolean("checkTodoItemIsDone", true); putString("userID", "u1") }
        waitUntil { enqueued.isNotEmpty() }
        assertEquals(
            listOf(FirestoreUpdateWorker::class.java.name to mapOf("userId" to "u1", "todoItemId" to "b", "isDone" to true)),
            enqueued,
        )

        // No userID this time.
        checkFromWatch { putString("checkTodoItemId", "c"); putBoolean("checkTodoItemIsDone", true) }
        // Absence can't be polled for, so the main looper is drained instead, giving the service
        // its chance to enqueue before the count is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, enqueued.size)
    }

    @Test
    fun refreshExtensionsOnTheServiceChannelStoresRepliesAndPushes() {
        var reply: Any? = null
        // Called straight on the handler, without an engine or channel.
        NativeMethodChannel.methodCallHandlerOnService!!.onMethodCall(
            MethodCall("refreshExtensions", todoArguments()),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                // Error and notImplemented are ignored, so either leaves reply null and fails the
                // check below.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            },
        )
        assertEquals(true, reply)
        waitUntil { onWatch()?.first == SharedPrefsUtil.getTodoItemJson() }
        assertEquals(listOf("b", "a", "c"), TodoMateAppWidgetRepository.listRowItemEvent.value.map { it.id })
    }
}
