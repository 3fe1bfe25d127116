package dev.luna.nyxwatch

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat

import dev.luna.nyxwatch.core.Copy
import dev.luna.nyxwatch.core.DeepLinks
import dev.luna.nyxwatch.core.LiveUpdate

import java.util.Date

import kotlin.math.abs

/**
 * An ongoing countdown notification for a server restart or wipe.
 *
 * While running it shows a chronometer counting down to the end time and a progress bar (a
 * progress style on Android 16, a plain progress bar before). It is re-posted every [REFRESH_MS]
 * and cleared [LINGER_MS] after the countdown ends.
 */
object Countdown {

  /**
   * endsAtMs and startedAtMs are epoch milliseconds from System.currentTimeMillis; startedAtMs is
   * never later than the time show ran.
   */
  data class State(
    val kind: String,
    val title: String?,
    val endsAtMs: Long,
    val startedAtMs: Long,
    val server: String,
    val fromServer: Boolean,
  )

  /**
   * Volatile so that a write from any thread is seen by the main-thread refresher.
   */
  @Volatile
  var current: State? = null
    private set

  private const val ACCENT = 0xFFB8B0A3.toInt()
  private const val REFRESH_MS = 15_000L
  private const val LINGER_MS = 3 * 60_000L

  private val main = Handler(Looper.getMainLooper())
  private var appContext: Context? = null

  // Re-posts the entry until countdown end plus LINGER_MS, then clears it.
  private val refresher =
    object : Runnable {
      override fun run() {
        val ctx = appContext ?: return
        val state = current ?: return

        // Posting after the end switches the body to the "now" text and drops the ongoing flag.
        post(ctx, state)

        // With REFRESH_MS of 15 s and LINGER_MS of 3 min, an entry ending at T is re-posted until
        // T + 180 000 ms.
        if (System.currentTimeMillis() < state.endsAtMs + LINGER_MS) {
          main.postDelayed(this, REFRESH_MS)
        } else {
          clear(ctx)
        }
      }
    }

  fun show(context: Context, kind: String, title: String?, endsAtMs: Long, server: String, fromServer: Boolean) {
    val now = System.currentTimeMillis()

    // A re-publish of the same countdown keeps the original start, so the bar does not jump.
    val startedAt = current?.takeIf { it.kind == kind && now < it.endsAtMs + LINGER_MS }?.startedAtMs ?: now
    // minOf keeps the start no later than now, even if the clock moved back since the first show.
    val state = State(kind, title, endsAtMs, minOf(startedAt, now), server, fromServer)
    current = state

    appContext = context.applicationContext
    Notifier.ensureChannels(context)
    post(context, state)

    // Restart the refresh clock rather than stacking runners.
    main.removeCallbacks(refresher)
    main.postDelayed(refresher, REFRESH_MS)
  }

  /** A restart countdown reported by the server. */
  fun fromServer(context: Context, seconds: Int, server: String) {
    // Multiplying by a Long avoids Int overflow, so 300 s gives now + 300 000 ms. Reports within 3
    // s of the current end count as the same restart.
    val endsAt = System.currentTimeMillis() + seconds * 1_000L

    // Already counting down to this restart.
    current?.takeIf { it.kind == "restart" && abs(it.endsAtMs - endsAt) < 3_000L }?.let { return }

    show(context, "restart", null, endsAt, server, true)
  }

  fun clear(context: Context) {
    current = null
    main.removeCallbacks(refresher)
    // Id 2 is the id that post() notifies with.
    context.getSystemService(NotificationManager::class.java)?.cancel(2)
  }

  private fun post(context: Context, state: State) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    if (!manager.areNotificationsEnabled()) return

    val now = System.currentTimeMillis()
    val remainingMs = state.endsAtMs - now
    // At least 1 s, so the progress division never uses a zero or negative span.
    val totalMs = (state.endsAtMs - state.startedAtMs).coerceAtLeast(1_000L)
    val running = remainingMs > 0
    val title = state.title?.let { Copy.title(it) }
      ?: Copy.countdownTitle(state.kind, state.server, timeLabel(context, state.endsAtMs))

    val body = when {
      !running && state.kind == "wipe" -> "Wiping now"
      !running -> "Restarting now"
      state.fromServer -> "Countdown running on the server"
      else -> "Countdown started from the app"
    }

    val open: PendingIntent = Notifier.openIntent(context, DeepLinks.RESTART, 2)
    // The system removes the entry LINGER_MS after the end, but never sooner than 10 s from now:
    // 60 s left gives 240 s, and ended 5 min ago gives 10 s.
    val builder = Notification.Builder(context, "nyx_countdown")
      .setSmallIcon(R.drawable.nyx_ic_notification)
      .setColor(ACCENT)
      .setContentTitle(title)
      .setContentText(body)
      .setOngoing(running)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_PROGRESS)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setGroup("nyx.countdown")
      .setContentIntent(open)
      .setTimeoutAfter((remainingMs + LINGER_MS).coerceAtLeast(10_000L))
      .addAction(Notification.Action.Builder(null, "Open app", open).build())

    if (running) {
      // Count down to the end time while running.
      builder.setWhen(state.endsAtMs).setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true)
    } else {
      builder.setShowWhen(false)
    }

    // Elapsed share of the countdown in thousandths, clamped to 0..1000.
    val progress = (((now - state.startedAtMs).toDouble() / totalMs) * 1000).toInt().coerceIn(0, 1000)

    // Example: 60 s into a 240 s countdown, progress is 250.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
      val style =
        Notification.ProgressStyle()
          .setStyledByProgress(true)
          .setProgressSegments(
            listOf(Notification.ProgressStyle.Segment(1000).setColor(ACCENT)),
          )
          .setProgress(progress)
      builder.setStyle(style)

      // Ask the system to promote the entry as an ongoing live update.
      if (LiveUpdate.shouldRequestPromotion(state.fromServer, remainingMs)) {
        builder.addExtras(Bundle().apply { putBoolean("android.requestPromotedOngoing", true) })
      }
    } else {
      builder.setProgress(1000, progress, false)
    }

    try {
      manager.notify(2, builder.build())
    } catch (e: SecurityException) {
    }
  }

  private fun timeLabel(context: Context, ms: Long): String {
    val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
    return DateFormat.format(pattern, Date(ms)).toString()
  }
}
