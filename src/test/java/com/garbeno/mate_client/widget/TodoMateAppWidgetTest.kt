/*
 * Renders the home-screen widget under Robolectric and reads back what it draws. Each test places
 * a widget with a new id and sends to-dos through refreshExtensions on a MainActivity's engine. It
 * then advances the main looper until the widget's view, fetched by id from the shadow
 * AppWidgetManager, starts with the expected text. texts flattens that view into drawing order,
 * expanding list adapters into their row views. Each text is tagged with its row's image count
 * from images, so done rows can be told from undone ones.
 */
package com.garbeno.mate_client.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garbeno.mate_client.MainActivity
import com.garbeno.mate_client.R
import com.garbeno.mate_client.callFromDart
import com.garbeno.mate_client.dayStamp
import com.garbeno.mate_client.nextWidgetId
import com.garbeno.mate_client.placeWidget
import com.garbeno.mate_client.todo
import com.garbeno.mate_client.todoArguments
import com.garbeno.mate_client.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TodoMateAppWidgetTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = AppWidgetManager.getInstance(context)
    private val widgetId = nextWidgetId()

    @Before
    fun place() = placeWidget(context, widgetId)

    /** Each text view of the widget, rows of its list included, with the number of images in its row. */
    private fun texts(view: View, images: Int = 0, into: MutableList<Pair<TextView, Int>> = mutableListOf()): List<Pair<TextView, Int>> {
        // AdapterView is itself a ViewGroup, so its branch must come first; otherwise its child
        // views would be walked instead of the adapter's rows.
        when (view) {
            is TextView -> into += view to images
            is AdapterView<*> -> for (i in 0 until view.adapter.count) {
                // A null convertView makes the adapter build each row afresh. Every text in that
                // row gets the row's image count; texts outside lists keep 0.
                val row = view.adapter.getView(i, null, view)
                texts(row, images(row), into)
            }
            is ViewGroup -> for (i in 0 until view.childCount) texts(view.getChildAt(i), images, into)
        }
        return into
    }

    /**
     * Counts ImageViews in the subtree, the view itself included. For example, a row with a box
     * and a check mark gives 2.
     */
    private fun images(view: View): Int =
        (if (view is ImageView) 1 else 0) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { images(g.getChildAt(it)) } } ?: 0)

    /** Sends the to-dos from the Dart side and lets Glance's session draw the widget. */
    private fun refreshAndRender(arguments: HashMap<String, Any>, firstText: String): List<Pair<TextView, Int>> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        callFromDart(activity.flutterEngine!!, "refreshExtensions", arguments)
        // Up to 200 rounds of 100 ms looper time. The 10 ms real sleep gives work off the main
        // looper real time to run.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val shown = shadowOf(manager).getViewFor(widgetId)?.let { texts(it) }
            // Returns at the first render whose first text matches; a view not yet drawn gives
            // null and the loop goes on.
            if (shown?.firstOrNull()?.first?.text?.toString() == firstText) return shown
            Thread.sleep(10)
        }
        // The message lists the texts last shown, or null if the widget had no view.
        throw AssertionError("the widget did not show $firstText: " + shadowOf(manager).getViewFor(widgetId)?.let { texts(it).map { t -> t.first.text } })
    }

    @Test
    fun showsTodaysRowsWithTheUndoneCountDoneRowsCheckedAndOpensTheAppOnATap() {
        // The header shows the count of undone rows: 2 here, so one of the three rows is done.
        val shown = refreshAndRender(todoArguments(), "Today 2")

        assertEquals(listOf("Today 2", "Read", "Walk", "Cook"), shown.map { it.first.text.toString() })
        // A done row draws the check mark over its tinted box: one image more than an undone row.
        val (read, walk, cook) = shown.drop(1).map { it.second }
        // Read and Walk have equal counts and Cook one more, so Cook is the done row, which agrees
        // with the header's 2.
        assertEquals(listOf(read, read + 1), listOf(walk, cook))

        // A tap on the widget opens the app.
        var tapped: View = shown[0].first
        // The click may sit on a container rather than on the text, so the loop climbs parents
        // until one has a listener.
        while (!tapped.hasOnClickListeners()) tapped = tapped.parent as View
        tapped.performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        var started: Intent? = null
        // Idles inside the wait because the activity start may be posted to the main looper rather
        // than made during the click.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); started = app.nextStartedActivity; started != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun showsTheEmptyStateInTheSavedDarkMode() {
        // Saved before rendering. 2 is the value the settings screen stores for Dark, and the
        // title colour below checks it.
        SharedPrefsUtil.saveWidgetInfo(widgetId, WidgetInfo(widgetId, darkMode = 2))
        // The only to-do is dated a day back, so today has no rows and the empty state shows.
        val yesterdayOnly = hashMapOf<String, Any>("allTodoItems" to listOf(todo("d", "Old", null, false, 1.0, dayStamp(-1))))

        val shown = refreshAndRender(yesterdayOnly, context.getString(R.string.widget_empty_title))

        // The second text is the empty-state description under the title.
        assertEquals(context.getString(R.string.widget_empty_description), shown[1].first.text.toString())
        assertEquals(context.getColor(R.color.widget_title_text_dark), shown[0].first.currentTextColor)
    }
}
