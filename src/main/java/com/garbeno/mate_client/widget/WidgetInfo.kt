/*
 * Display settings for one app widget, keyed by its widget id.
 */
package com.garbeno.mate_client.widget

data class WidgetInfo(var appWidgetId: Int, var alpha: Int = 255, var textScale: Float? = null, var darkMode: Int = -1)
