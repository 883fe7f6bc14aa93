package com.garbeno.mate_client.todotimer

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.IBinder
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.net.toUri

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import q8.b_2
import q8.c_2
import q8.d_2

class TodoTimerService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs the
     * timer loop on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var timerJob: Job? = null

    /**
     * Only set when an intent arrives with no start timestamp; the paused-warning check measures
     * from this moment.
     */
    private var pausedTimeInMillis: Long = -1L

    /**
     * -1 marks the timer as paused; any other value is the wall-clock start of the current run in
     * milliseconds.
     */
    private var startTimestamp: Long = -1

    private var todoItemId: String = ""
    private var todoItemContent: String = ""

    private var savedDurationInSecond: Int? = null

    private var savedDurationInMillis: Long = 0


    /**
     * 20 × 60 × 60 × 1000 = 72,000,000 ms. The running display is capped here, and image selection
     * turns random at this point.
     */
    private val maxTime = 20 * 60 * 60 * 1000L  // 20시간 (밀리초 단위)

    private val supportingImages: IntArray = intArrayOf(
        b_2.e,
        b_2.f,
        b_2.g,
        b_2.h,
    )

    // 경고 팝업용 로잉 이미지
    private val warningImages: IntArray = intArrayOf(
        b_2.i,
        b_2.j,
        b_2.k
    )


    private var isDarkMode: Boolean = false

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        val newIsDarkMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        // Only update if the mode actually changed (prevents unnecessary updates)
        if (isDarkMode != newIsDarkMode)
            isDarkMode = newIsDarkMode
    }


    override fun onCreate() {
        super.onCreate()
        isDarkMode =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        createNotificationChannel(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // DETACH leaves the last notification showing after the service is gone.
        stopForeground(STOP_FOREGROUND_DETACH)
        timerJob?.run {
            if (isActive) cancel()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent leaves every field as it was.
        if (intent == null) return START_REDELIVER_INTENT

        startTimestamp = intent.getLongExtra(EXTRA_START_TIMESTAMP, -1)
        // A start timestamp of -1 means the timer is paused, so remember when it was paused
        if (startTimestamp == -1L) {
            pausedTimeInMillis = System.currentTimeMillis()
        }

        todoItemId = intent.getStringExtra(EXTRA_TODO_ITEM_ID) ?: ""
        todoItemContent = intent.getStringExtra(EXTRA_TODO_ITEM_CONTENT) ?: ""
        // A missing extra reads as 0. For example, 90 s becomes 90,000 ms below.
        savedDurationInSecond = intent.getIntExtra(EXTRA_SAVED_DURATION_SECONDS, 0)
        savedDurationInMillis = savedDurationInSecond!!.times(1000L)

        // Any other action only refreshes the fields; an already running loop reads them on its
        // next tick.
        when (intent.action) {
            ACTION_SHOW_NOTIFICATION -> showNotification()
        }
        return START_REDELIVER_INTENT
    }

    /**
     * Builds a notification to display the timer.
     * The notification shows the elapsed time since [startTimestamp] and updates dynamically.
     *
     * @param[warningMode]로 경고 팝업 여부를 결정
     * @return A [Notification] object containing both standard and expanded views for the timer.
     */
    private fun buildNotification(warningMode: Boolean = false): Notification {
        // Paused shows only the saved total. Running adds the time since start, floored at 0:
        // 60,000 saved plus 30,000 since start gives 90,000.
        val elapsedTime = when (startTimestamp) {
            -1L -> savedDurationInMillis
            else -> maxOf(0, savedDurationInMillis + (System.currentTimeMillis() - startTimestamp))
        }

        // One PendingIntent is shared by both views and the content tap.
        val pendingIntent = createPendingIntent()

        val smallTimerLayout = buildSmallTimerLayout(elapsedTime, pendingIntent, warningMode)
        val largeTimerLayout = buildLargeTimerLayout(elapsedTime, pendingIntent, warningMode)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setSmallIcon(b_2.a)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources, b_2.a
                )
            )
            .setColor(if (isDarkMode) Color.WHITE else Color.BLACK)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(smallTimerLayout)
            .setCustomBigContentView(largeTimerLayout)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setVibrate(null)
            .setSound(null)
            .setSilent(true)
            .setOngoing(true)
            .build()
    }

    /**
     * Builds the small timer layout to be displayed in the collapsed notification state.
     * Includes the title, elapsed time, and animated rolling image.
     * 
     * 경고 모드일 경우 3개의 이미지를 교체하면서 경고 표시
     *
     * @param[elapsedTime] 경과 시간(밀리초)
     * @param[pendingIntent] 클릭 시 앱을 열기 위한 PendingIntent
     * @param[warningMode] 경고 모드 여부 (true면 경고 이미지 사용)
     * @return A configured [RemoteViews] object for the small timer notification.
     */
    private fun buildSmallTimerLayout(
        elapsedTime: Long,
        pendingIntent: PendingIntent,
        warningMode: Boolean = false
    ): RemoteViews {
        val rollingDrawable =
            if (warningMode) getRollingDrawableForWarning() 
            else getRollingDrawable(elapsedTime)

        return RemoteViews(this.packageName, d_2.b).apply {
            setTextViewText(c_2.i, todoItemContent)
            // A paused timer shows the saved total without the 20-hour cap; a running one is
            // clamped to 0..maxTime.
            setTextViewText(
                c_2.f, when (startTimestamp) {
                    -1L -> formatTime(maxOf(0, savedDurationInMillis))
                    else -> formatTime(minOf(maxTime, maxOf(0, elapsedTime)))
                }
            )
            setImageViewResource(c_2.g, rollingDrawable)
            setOnClickPendingIntent(c_2.h, pendingIntent)
        }
    }

    /**
     * Builds the large timer layout to be displayed in the expanded notification state.
     * Includes the title, elapsed time, and animated rolling image.
     *
     * 경고 모드일 경우 3개의 이미지를 교체하면서 경고 표시
     * 
     * @param[elapsedTime] 경과 시간(밀리초)
     * @param[pendingIntent] 클릭 시 앱을 열기 위한 PendingIntent
     * @param[warningMode] 경고 모드 여부 (true면 경고 이미지 사용)
     * @return A configured [RemoteViews] object for the large timer notification.
     */
    private fun buildLargeTimerLayout(
        elapsedTime: Long,
        pendingIntent: PendingIntent,
        warningMode: Boolean = false
    ): RemoteViews {
        val rollingDrawable =
            if (warningMode) getRollingDrawableForWarning() 
            else getRollingDrawable(elapsedTime)

        return RemoteViews(this.packageName, d_2.a).apply {
            setTextViewText(c_2.i, todoItemContent)
            // Same clamping as the collapsed layout, so both views always show the same time.
            setTextViewText(
                c_2.f, when (startTimestamp) {
                    -1L -> formatTime(maxOf(0, savedDurationInMillis))
                    else -> formatTime(minOf(maxTime, maxOf(0, elapsedTime)))
                }
            )
            setImageViewResource(c_2.g, rollingDrawable)
            setOnClickPendingIntent(c_2.h, pendingIntent)
        }
    }

    /**
     * Formats a time duration into a human-readable string (HH:mm:ss).
     *
     * @param[elapsedTime]The time duration in milliseconds.
     * @return A formatted string representing the time in HH:mm:ss format.
     */
    @SuppressLint("DefaultLocale")
    fun formatTime(elapsedTime: Long): String {
        // For example, 3,723,000 ms gives "01:02:03"; hours go on past 24.
        val hours = TimeUnit.MILLISECONDS.toHours(elapsedTime)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime) % 60
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * Creates a notification channel for the timer updates.
     * This is required for devices running Android 8.0 (API level 26) and above.
     */
    private fun createNotificationChannel(context: Context) {
        // Create the notification channel with IMPORTANCE_LOW
        val channel = NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            // Vibration and sound are off because the notification is reposted every second.
            description = "Channel for timer updates"
            enableVibration(false) // Prevent vibration
            setSound(null, null) // Prevent sound
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC // Show on lock screen
        }

        // Register the channel with the system
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun showNotification(): Int {
        // The first frame is posted in the foreground before the loop starts; later frames reuse
        // the same id and replace it.
        startForeground(NOTIFICATION_ID, buildNotification())
        startTimerUpdate()

        return START_REDELIVER_INTENT
    }

    private fun startTimerUpdate() {
        // Cancel any previous timer job if there was
        timerJob?.run {
            if (isActive) cancel()
        }

        // Create a new timer job to display the timer on the notification
        timerJob = serviceScope.launch {
            // startTimestamp is read on every tick, so a new intent switches between the paused
            // and running paths without restarting the loop.
            while (isActive) {
                // 타이머가 멈춰있는지 (startTimestamp가 -1인지) 체크
                if (startTimestamp == -1L) {
                    // 현재 시각과 멈춘시각 차이 계산
                    val elapsedSincePaused = System.currentTimeMillis() - pausedTimeInMillis
                    // 5분(300,000ms) 이상 멈춰있으면 경고 모드로 전환
                    if (elapsedSincePaused > 5 * 60 * 1000) {
                        // 5분 이상 멈춰있으면 경고 알림 표시
                        startForeground(NOTIFICATION_ID, buildNotification(warningMode = true))
                    }
                    // 1초 후 다시 체크
                    delay(1000)
                } else {
                    // 타이머가 실행 중이면 정상 모드로 정상 이미지 표시
                    startForeground(NOTIFICATION_ID, buildNotification())
                    delay(1000) // 1초마다 알림 갱신
                }
            }
        }
    }

    private fun createPendingIntent(): PendingIntent {
        val deepLinkIntent =
            Intent(Intent.ACTION_VIEW, "todomate://open/todoTimer/${todoItemId}".toUri()).apply {
                // CLEAR_TASK takes effect only together with NEW_TASK; the tap opens the deep link
                // in a fresh task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

        return PendingIntent.getActivity(
            this, 0, deepLinkIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * 현재 타이머 상황에 사용할 리소스 배열을 선택합니다.
     * 정상 상태에서는 supportingImages 사용
     */
    private fun getRollingDrawable(elapsedTime: Long): Int {
        // Below maxTime the frame advances every 2 s: 9,000 ms → 9000 / 2000 = 4 → 4 % 4 = 0.
        return if (elapsedTime >= maxTime) {
            supportingImages.random()
        } else {
            val index = (elapsedTime / 2000).toInt() % supportingImages.size
            supportingImages[index]
        }
    }
    
    /** 경고가 필요할 때 사용하는 리소스 이미지 선택
     * 2초마다 이미지가 롤링됩니다.
     */
    private fun getRollingDrawableForWarning(): Int {
        // 2초마다 이미지 변경 (2000ms)
        val currentTime = System.currentTimeMillis()
        // Driven by the wall clock rather than elapsed time, so with 3 frames the cycle repeats
        // every 6 s.
        val index = (currentTime / 2000).toInt() % warningImages.size
        return warningImages[index]
    }

    companion object {
        const val ACTION_SHOW_NOTIFICATION = "com.garbeno.mate_client.todotimer.action.SHOW_NOTIFICATION"

        const val EXTRA_START_TIMESTAMP = "timer_start_time"
        const val EXTRA_TODO_ITEM_ID = "timer_todo_item_id"
        const val EXTRA_TODO_ITEM_CONTENT = "timer_todo_item_content"
        const val EXTRA_SAVED_DURATION_SECONDS = "timer_saved_duration_seconds"

        const val CHANNEL_ID = "todo_timer_channel"
        const val CHANNEL_NAME = "Todo Timer Updates"
        /**
         * Every startForeground call uses this id, so each update replaces the same notification.
         */
        const val NOTIFICATION_ID = 3001
    }
}
