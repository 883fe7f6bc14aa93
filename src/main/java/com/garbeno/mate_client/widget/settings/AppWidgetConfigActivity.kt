/*
 * Configures one Glance widget instance identified by the launching intent. The view model
 * migrates Flutter-side settings, loads them and backs the Compose screen; pressing done saves,
 * refreshes the widget and returns its id.
 */
package com.garbeno.mate_client.widget.settings

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.lifecycleScope
import com.garbeno.mate_client.widget.TodoMateAppWidget
import kotlinx.coroutines.launch

class AppWidgetConfigActivity : AppCompatActivity() {

    private val manager by lazy { GlanceAppWidgetManager(this) }
    /**
     * Resolved from the launching intent on first use; an intent without a widget id throws here.
     */
    private val glanceId by lazy { manager.getGlanceIdBy(intent) ?: throw IllegalArgumentException("Missing GlanceId") }
    /**
     * Building the view model reads glanceId, so its first use in onCreate is where a missing id
     * fails.
     */
    private val viewModel by viewModels<AppWidgetConfigViewModel> { AppWidgetConfigViewModelFactory( manager.getAppWidgetId(glanceId)) }

    private fun finishConfigActivity(glanceId: GlanceId) {
        updateWidget()
        val appWidgetId = manager.getAppWidgetId(glanceId)
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // The widget host expects RESULT_OK carrying the same widget id for the configured widget.
        setResult(Activity.RESULT_OK, resultValue)
        finish()
    }

    private fun updateWidget() = lifecycleScope.launch {
        val glanceIds = manager.getGlanceIds(TodoMateAppWidget::class.java)
        glanceIds.forEach { glanceId ->viewModel.loadWidgetInfo(manager.getAppWidgetId(glanceId)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Les données existantes côté Flutter doivent être migrées avant le chargement
        viewModel.migrateWidgetInfoFromFlutterSide()
        viewModel.loadWidgetInfo()

        setContent {
            AppWidgetConfigScreen(
                viewModel = viewModel,
                onDoneClick = {
                    viewModel.onDoneClick()
                    viewModel.updateGlanceImmediately(this)
                    finishConfigActivity(glanceId)
                },
            )
        }
    }
}
