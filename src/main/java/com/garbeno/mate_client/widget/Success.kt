/*
 * UI state pairing the rows to show with the widget's configuration.
 */
package com.garbeno.mate_client.widget

import model.ListRowItem

class Success(
    val listRowItems: List<ListRowItem>,
    val widgetInfo: WidgetInfo,
) : AppWidgetUiState()
