package com.garbeno.mate_client.todotimer

import android.app.Notification
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garbeno.mate_client.MainActivity
import com.garbeno.mate_client.R
import com.garbeno.mate_client.callFromDart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

// The service reads System.currentTimeMillis(): instrumenting it puts that on Robolectric's clock.
@Config(instrumentedPackages = ["com.garbeno.mate_client.todotimer"])
@RunWith(RobolectricTestRunner::class)
class TodoTimerServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Any of the four rolling images may be showing at a given second, so the tests check
     * membership in a list rather than one id.
     */
    private val rolling = listOf(R.drawable.timer_rolling_1, R.drawable.timer_rolling_2, R.drawable.timer_rolling_3, R.drawable.timer_rolling_4)
    private val warning = listOf(R.drawable.timer_warning_1, R.drawable.timer_warning_2, R.drawable.timer_warning_3)

    /** Sends the timer from the Dart side and starts the service with the intent MainActivity sent. */
    private fun startTimer(startTime: Long): TodoTimerService {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val timer = hashMapOf<String, Any?>("startTime" to startTime, "todoItemId" to "t1", "todoItemContent" to "Read", "savedDuration" to 60)
        callFromDart(activity.flutterEngine!!, "updateTodoTimer", hashMapOf("todoTimer" to timer))
        val intent = shadowOf(activity).nextStartedService
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would have.
        return Robolectric.buildService(TodoTimerService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun shown(service: TodoTimerService): Triple<String, String, Int> {
        val notification: Notification = shadowOf(service).lastForegroundNotification
        // apply() inflates the notification's content RemoteViews into real views so their text
        // and image can be read.
        val view: View = notification.contentView.apply(context, null)
        return Triple(
            view.findViewById<TextView>(R.id.timer_content)!!.text.toString(),
            view.findViewById<TextView>(R.id.timer_time)!!.text.toString(),
            // The resource that the RemoteViews set on the image view.
            ReflectionHelpers.getField(view.findViewById<ImageView>(R.id.timer_image)!!, "mResource"),
        )
    }

    @Test
    fun runningTimerShowsTheTodoTheSavedPlusElapsedTimeAndOpensItsLink() {
        // Started 90 s ago with 60 s saved gives 60 + 90 = 150 s, shown as 00:02:30, or 00:02:31
        // if a second ticks between the start and the read.
        val service = startTimer(ShadowSystem.currentTimeMillis() - 90_000)

        val (content, time, image) = shown(service)
        assertEquals("Read", content)
        assertTrue(time, time == "00:02:30" || time == "00:02:31")
        assertTrue(image in rolling)
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        assertEquals("todomate://open/todoTimer/t1", tap.dataString)

        // Three seconds on the main looper let the refresh run. The time strings compare correctly
        // as text because they are zero-padded hh:mm:ss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shown(service).second >= "00:02:33")
    }

    @Test
    fun pausedTimerShowsTheSavedTotalAndWarnsAfterFiveMinutes() {
        // -1 is what MainActivity sends for a paused timer, so only the saved 60 s is shown.
        val service = startTimer(-1)
        assertEquals("00:01:00", shown(service).second)
        assertTrue(shown(service).third in rolling)

        // Five minutes and two seconds later the time has not moved, but the image has switched to
        // one of the warning set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(2))
        assertEquals("00:01:00", shown(service).second)
        assertTrue(shown(service).third in warning)
    }
}
