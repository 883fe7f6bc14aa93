package com.garbeno.mate_client.widget

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garbeno.mate_client.MainActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TodoMateAppWidgetViewModel(internal val appWidgetId: Int) : ViewModel() {
    private val repository = TodoMateAppWidgetRepository
    private val _uiState = MutableStateFlow<AppWidgetUiState>(Empty(WidgetInfo(appWidgetId)))
    val uiState: StateFlow<AppWidgetUiState> = _uiState
    private var dataEventsJob: Job? = null

    init {
        dataEventsJob = viewModelScope.launch {
            // combine emits only after both flows have emitted at least once, so uiState stays at
            // its initial Empty until a config for this id arrives.
            combine(
                repository.listRowItemEvent,
                repository.appWidgetConfigEvent.filter { it.appWidgetId == appWidgetId }
            )
            { listRowItemEvents, widgetInfo ->
                if (listRowItemEvents.isEmpty()) Empty(widgetInfo) else Success(listRowItemEvents, widgetInfo)
            }
                .stateIn(
                    scope = viewModelScope,
                    started = SharingStarted.Eagerly,
                    initialValue = Empty(WidgetInfo(appWidgetId))
                )
                .collect { _uiState.value = it }
        }
        // load todos and widget info
        viewModelScope.launch {
            repository.loadWidgetTodoItems()
            repository.loadWidgetInfo(appWidgetId)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the collecting coroutine so it stops writing into _uiState.
        this.dataEventsJob?.cancel()
        this.dataEventsJob = null
    }

    // Opens the main app in a new task
    fun startTodoMateApp(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        // Needed when an activity is started from a non-activity context, such as one supplied to
        // a widget.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        context.startActivity(intent)
    }
}
