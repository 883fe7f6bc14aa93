/*
 * Drives the widget settings screen, built with Compose, under Robolectric. ActivityScenario opens
 * it with the widget id, as the home screen does. The first test picks options and checks that
 * Done saves a WidgetInfo under that id and returns RESULT_OK with the id. The second checks that
 * settings stored by the Flutter side as flutter.WIDGET_INFO are copied only into a widget that
 * has no settings of its own.
 */
package com.garbeno.mate_client.widget.settings

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garbeno.mate_client.nextWidgetId
import com.garbeno.mate_client.placeWidget
import com.garbeno.mate_client.widget.SharedPrefsUtil
import com.garbeno.mate_client.widget.WidgetInfo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppWidgetConfigActivityTest {
    /**
     * An empty rule, because the tests launch the activity themselves with the id extra; the rule
     * then finds whichever Compose content is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val widgetId = nextWidgetId()

    @Before
    fun place() = placeWidget(context, widgetId)

    /** Opens the screen as the home screen does after placing the widget. */
    private fun open() = ActivityScenario.launchActivityForResult<AppWidgetConfigActivity>(
        Intent(context, AppWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
    )

    @Test
    fun doneSavesTheChosenSettingsAndReturnsTheWidgetId() {
        val scenario = open()
        compose.onNodeWithText("Widget settings").assertExists()
        compose.onNodeWithText("Today 2").assertExists()
        // Opacity shows as a percent of alpha 255, so the default reads 100%.
        compose.onNodeWithText("100%").assertExists()

        // Dark may lie below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        compose.onNodeWithText("Large").performClick()
        // The only node with range info is the opacity slider; SetProgress gives it 102 on the
        // alpha scale.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(102f) }
        // 102 / 255 = 0.4, shown as 40%.
        compose.onNodeWithText("40%").assertExists()
        compose.onNodeWithText("Done").performClick()

        // Large is stored as textScale 1.5f and Dark as darkMode 2.
        assertEquals(WidgetInfo(widgetId, alpha = 102, textScale = 1.5f, darkMode = 2), SharedPrefsUtil.getWidgetInfo(widgetId))
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The default -1 makes a missing extra fail the check.
        assertEquals(widgetId, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun flutterSideSettingsAreMigratedOnlyWhenTheWidgetHasNone() {
        val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // commit writes at once, so the value is stored before the screen reads it. The JSON's
        // appWidgetId 0 is not kept: the copy below takes this widget's id.
        flutterPrefs.edit().putString("flutter.WIDGET_INFO", """{"appWidgetId":0,"alpha":128,"textScale":0.8,"darkMode":1}""").commit()
        open()
        compose.waitForIdle()
        assertEquals(WidgetInfo(widgetId, alpha = 128, textScale = 0.8f, darkMode = 1), SharedPrefsUtil.getWidgetInfo(widgetId))
        // 128 / 255 is about 50.2%, shown as 50%.
        compose.onNodeWithText("50%").assertExists()

        val other = nextWidgetId()
        // The Flutter JSON is still stored, but this widget already has settings, so they must
        // stay as saved.
        SharedPrefsUtil.saveWidgetInfo(other, WidgetInfo(other, alpha = 10))
        ActivityScenario.launch<AppWidgetConfigActivity>(
            Intent(context, AppWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, other)
        )
        compose.waitForIdle()
        assertEquals(WidgetInfo(other, alpha = 10), SharedPrefsUtil.getWidgetInfo(other))
    }
}
