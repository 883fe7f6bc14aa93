package com.garbeno.mate_client.widget.settings

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garbeno.mate_client.widget.SharedPrefsUtil
import com.garbeno.mate_client.widget.TodoMateAppWidget
import com.garbeno.mate_client.widget.TodoMateAppWidgetRepository
import com.garbeno.mate_client.widget.WidgetInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppWidgetConfigViewModel(
    private val appWidgetId: Int
) : ViewModel() {

    private val repository = TodoMateAppWidgetRepository

    private val _widgetInfo = MutableStateFlow(SharedPrefsUtil.getWidgetInfo(appWidgetId))
    /**
     * Only values carrying this view model's id pass. Any other value leaves the last accepted one
     * in place, and WidgetInfo(appWidgetId) is shown until the first match.
     */
    val widgetInfo = _widgetInfo
        .filter { it.appWidgetId == appWidgetId }
        .stateIn(viewModelScope, SharingStarted.Eagerly, WidgetInfo(appWidgetId))


    /**
     * The parameter shadows the property, so another id can be loaded, but the filter above then
     * drops that result.
     */
    fun loadWidgetInfo(appWidgetId: Int) = viewModelScope.launch {
        repository.loadWidgetInfo(appWidgetId)
        // The screen shows what was loaded, such as settings just migrated from the Flutter side.
        _widgetInfo.value = repository.appWidgetConfigEvent.value
    }

    fun loadWidgetInfo() = loadWidgetInfo(appWidgetId)

    fun migrateWidgetInfoFromFlutterSide() = viewModelScope.launch {
        repository.migrateFlutterWidgetInfo(appWidgetId = appWidgetId)
    }

    /**
     * Each setter copies from the filtered widgetInfo, changes one field and writes back to the
     * source flow. Nothing is persisted until onDoneClick.
     */
    fun onAlphaChange(sliderValue: Int) {
        _widgetInfo.value = widgetInfo.value.copy(alpha = sliderValue)
    }

    fun onDarkModeChange(darkMode: Int) {
        _widgetInfo.value = widgetInfo.value.copy(darkMode = darkMode)
    }


    fun onTextScaleChange(textScale: Float?) {
        _widgetInfo.value = widgetInfo.value.copy(textScale = textScale)
    }

    fun onDoneClick() = viewModelScope.launch {
        // Saves before reloading, so the load reads what was just written. The copy stamps this
        // widget's id onto the saved record.
        repository.saveWidgetInfo(appWidgetId, widgetInfo.value.copy(appWidgetId = appWidgetId))
        repository.loadWidgetInfo(appWidgetId)
    }

    // 设置页应用完成之后，立即更新widget状态，而不是等系统定时更新
    fun updateGlanceImmediately(context: Context) = GlobalScope.launch(Dispatchers.IO) {
        val glanceManager = GlanceAppWidgetManager(context)
        val glanceIds = glanceManager.getGlanceIds(TodoMateAppWidget::class.java)
        glanceIds.forEach { glanceId ->
            updateAppWidgetState(context, glanceId) { preferences ->
                preferences[longPreferencesKey("now")] = System.currentTimeMillis()
            }
            TodoMateAppWidget().update(context, glanceId)
        }
    }
}
