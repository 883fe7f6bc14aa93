package com.garbeno.mate_client.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * The widget's provider, registered in the manifest, through which the system places and updates it.
 */
class TodoMateAppWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TodoMateAppWidget()
}
