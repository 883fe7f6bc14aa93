package com.garbeno.mate_client.wear

import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.garbeno.mate_client.widget.SharedPrefsUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import t8.a_2 as AppLogger

object DataLayerManager {

    private const val TAG = "DataLayerManager"

    private var dataClient: DataClient? = null

    fun init(dataClient: DataClient) {
        this.dataClient = dataClient
    }

    fun isInitialized(): Boolean {
        return dataClient != null
    }

    suspend fun sendTodoItems() {
        try {
            val putDataMapRequest = PutDataMapRequest.create("/todoItems")
            val todoItems = SharedPrefsUtil.getTodoItemJson()
            // With no stored JSON, the request still goes out with an empty data map.
            todoItems?.let {
                putDataMapRequest.dataMap.putString("todoItems", it)
                // A fresh timestamp makes each payload differ, so resending unchanged JSON still
                // counts as a data change.
                putDataMapRequest.dataMap.putLong("todoItemsTimestamp", System.currentTimeMillis())
            }
            val request = putDataMapRequest.asPutDataRequest().setUrgent()
            // Logged even when there is no data client yet (item is then null)
            val dataItem = dataClient?.putDataItem(request)?.await()
            AppLogger.a(TAG, "sendTodoItems() Succeed Send TodoItem : $dataItem")
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (throwable: Throwable) {
            AppLogger.a(TAG, "sendTodoItems() Send TodoItem failed: $throwable")
        }
    }
}
