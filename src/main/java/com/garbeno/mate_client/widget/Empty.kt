/*
 * UI state carrying only the widget's configuration, with no rows.
 */
package com.garbeno.mate_client.widget

class Empty(val widgetInfo: WidgetInfo) : AppWidgetUiState()
