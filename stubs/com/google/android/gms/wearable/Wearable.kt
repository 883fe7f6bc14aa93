// Stand-in for the Wear OS data layer (it needs Play services and a paired watch, neither here): the
// data items put on this device, kept per path where either side can read them, and the events and
// the listener service through which the watch's messages and items arrive. Tasks are the real ones.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

object Wearable {
    private val dataItems = ConcurrentHashMap<String, DataItem>()

    @JvmStatic
    fun getDataClient(context: Context) = DataClient(dataItems)
}

class DataClient internal constructor(private val dataItems: MutableMap<String, DataItem>) {
    fun putDataItem(request: PutDataRequest): Task<DataItem> {
        val item = DataItem(request.uri, request.dataMap)
        dataItems[request.uri.path!!] = item
        return Tasks.forResult(item)
    }

    fun getDataItem(uri: Uri): Task<DataItem?> = Tasks.forResult(dataItems[uri.path])
}

class DataMap {
    private val values = HashMap<String, Any>()

    fun putString(key: String, value: String) { values[key] = value }
    fun putLong(key: String, value: Long) { values[key] = value }
    fun putBoolean(key: String, value: Boolean) { values[key] = value }
    fun getString(key: String): String? = values[key] as? String
    fun getLong(key: String): Long = values[key] as? Long ?: 0L
    fun getBoolean(key: String): Boolean = values[key] as? Boolean ?: false
}

class DataItem internal constructor(val uri: Uri, internal val dataMap: DataMap)

class DataMapItem private constructor(val dataMap: DataMap) {
    companion object {
        @JvmStatic
        fun fromDataItem(dataItem: DataItem) = DataMapItem(dataItem.dataMap)
    }
}

class PutDataRequest internal constructor(val uri: Uri, internal val dataMap: DataMap) {
    /** Every put is delivered at once here, so urgent changes nothing. */
    fun setUrgent(): PutDataRequest = this
}

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(Uri.Builder().scheme("wear").path(path).build(), dataMap)

    companion object {
        @JvmStatic
        fun create(path: String) = PutDataMapRequest(path)
    }
}

class DataEvent(val dataItem: DataItem)

class DataEventBuffer(events: List<DataEvent>) : Iterable<DataEvent> by events

class MessageEvent(val path: String)

abstract class WearableListenerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(messageEvent: MessageEvent) {}

    open fun onDataChanged(dataEvents: DataEventBuffer) {}
}
