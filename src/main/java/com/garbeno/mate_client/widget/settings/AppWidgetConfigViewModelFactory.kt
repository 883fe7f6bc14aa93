/*
 * Supplies the widget id that AppWidgetConfigViewModel needs in its constructor. Any other
 * requested class throws IllegalArgumentException.
 */
package com.garbeno.mate_client.widget.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AppWidgetConfigViewModelFactory(
    private val appWidgetId: Int
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(AppWidgetConfigViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AppWidgetConfigViewModel(appWidgetId = appWidgetId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
