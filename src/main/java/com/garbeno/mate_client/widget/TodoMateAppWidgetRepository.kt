package com.garbeno.mate_client.widget

import android.content.Context

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.gson.Gson

import com.garbeno.mate.common.TodoDataConverter
import com.garbeno.mate_client.data.FirestoreUpdateWorker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import model.ListRowItem

object TodoMateAppWidgetRepository {
    private val _listRowItemEvent = MutableStateFlow(listOf<ListRowItem>())
    val listRowItemEvent: StateFlow<List<ListRowItem>> =
        _listRowItemEvent.asStateFlow()
    /**
     * Set by init; reading it earlier throws.
     */
    lateinit var context: Context

    private val _appWidgetConfigEvent = MutableStateFlow(WidgetInfo(-1))
    val appWidgetConfigEvent: StateFlow<WidgetInfo> =
        _appWidgetConfigEvent.asStateFlow()

    fun init(context: Context) {
        this.context = context
    }

    fun loadWidgetInfo(appWidgetId: Int) {
        _appWidgetConfigEvent.value = SharedPrefsUtil.getWidgetInfo(appWidgetId)
    }

    fun loadWidgetTodoItems() {
        val jsonString = SharedPrefsUtil.getTodoItemJson()
        if (jsonString != null) {
            _listRowItemEvent.value = TodoDataConverter.convertJsonToListRowItems(jsonString)
        } else {
            _listRowItemEvent.value = listOf()
        }
    }

    fun updateAppWidgetConfig(widgetInfo: WidgetInfo) {
        _appWidgetConfigEvent.value = widgetInfo
    }

    /*
     * Flutter에서 저장한 앱위젯 sharedPreference 에서 마이그레이션 함
     */
    fun migrateFlutterWidgetInfo(appWidgetId: Int, isDelete: Boolean = true) {
        // An existing per-widget entry is kept, and the Flutter entry is then left in place.
        if (SharedPrefsUtil.alreadyExistAppWidgetInfo(appWidgetId)) return

        val jsonString = SharedPrefsUtil.getFlutterWidgetInfoJson()
        if (jsonString.isNullOrEmpty()) {
            val wi = WidgetInfo(appWidgetId)
            SharedPrefsUtil.saveWidgetInfo(appWidgetId, wi)
        } else {
            val wi = Gson().fromJson(jsonString, WidgetInfo::class.java)
            // The Flutter side keeps a single shared entry, so its id is replaced with the widget
            // being migrated.
            wi.appWidgetId = appWidgetId
            SharedPrefsUtil.saveWidgetInfo(appWidgetId, wi)
        }
        // After removal, any later widget migrated without its own entry gets a default
        // WidgetInfo.
        if (isDelete) {
            // migration 완료한 것은 frutter sharedPreference 에서 삭제한다.
            SharedPrefsUtil.removeFlutterWidgetInfo()
        }
    }

    fun storeWidgetTodoItems(extensionData: Map<String, Any>?) {
        SharedPrefsUtil.saveWidgetTodoItems(extensionData)
    }

    /**
     * Uses the passed context rather than the stored one; the three keys form the worker's input
     * Data.
     */
    fun updateIsDone(context: Context, userId: String, todoItemId: String, isDone: Boolean) {
        val data = Data.Builder()
        data.putString("userId", userId)
        data.putString("todoItemId", todoItemId)
        data.putBoolean("isDone", isDone)

        val workRequest = OneTimeWorkRequest.Builder(FirestoreUpdateWorker::class.java)
            .setInputData(data.build())
            .build()
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    fun saveWidgetInfo(appWidgetId: Int, widgetConfig: WidgetInfo) {
        SharedPrefsUtil.saveWidgetInfo(appWidgetId, widgetConfig)
    }
}
