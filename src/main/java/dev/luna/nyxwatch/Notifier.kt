/*
 * Builds and posts the app's notifications on six channels that are created up front. The
 * service's alerts go through post, which picks a channel from the alert kind, derives a stable id
 * from the alert key, and adds a deep-link content intent and action buttons. replyResult later
 * reuses a report notification's id to replace it. Every post passes through notify, which drops
 * it when the user has turned notifications off. The ongoing and unpaired notifications use fixed
 * small ids that idFor can never return, because its results always have bit 16 set.
 */
package dev.luna.nyxwatch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import dev.luna.nyxwatch.core.Alert
import dev.luna.nyxwatch.core.AlertKind
import dev.luna.nyxwatch.core.CommandGate
import dev.luna.nyxwatch.core.Copy
import dev.luna.nyxwatch.core.DeepLinks
import dev.luna.nyxwatch.core.NotificationActions

/** Channels, and every notification the watch posts besides the countdown. */
object Notifier {
  /**
   * Id of the service's foreground notification, and the request code of its content intent.
   */
  const val ONGOING_ID = 1
  /**
   * Fixed id, so a second unpairing replaces the first notice instead of stacking.
   */
  const val UNPAIRED_ID = 3
  const val CHANNEL_WATCH = "nyx_watch"

  private const val ACCENT = 0xFFC4B5FD.toInt()

  /**
   * Can run on every service create; the platform keeps an existing channel's importance and only
   * updates its name.
   */
  fun ensureChannels(ctx: Context) {
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    nm.createNotificationChannels(
      listOf(
        NotificationChannel(CHANNEL_WATCH, "Watch status", NotificationManager.IMPORTANCE_LOW),
        NotificationChannel("nyx_reports", "Reports", NotificationManager.IMPORTANCE_HIGH),
        NotificationChannel("nyx_chat", "Chat keywords", NotificationManager.IMPORTANCE_HIGH),
        NotificationChannel("nyx_players", "Watched players and bans", NotificationManager.IMPORTANCE_DEFAULT),
        NotificationChannel("nyx_server", "Server health", NotificationManager.IMPORTANCE_HIGH),
        NotificationChannel("nyx_countdown", "Restart and wipe countdowns", NotificationManager.IMPORTANCE_DEFAULT),
      ),
    )
  }

  /** An activity intent for a nyxcontrol:// link, opened by this app. */
  fun openIntent(ctx: Context, uri: String, requestCode: Int): PendingIntent =
    PendingIntent.getActivity(
      ctx,
      requestCode,
      Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(ctx.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  /**
   * Works for any id, including ids from idFor and the fixed ones above; nothing happens without a
   * NotificationManager.
   */
  fun cancel(ctx: Context, id: Int) {
    ctx.getSystemService(NotificationManager::class.java)?.cancel(id)
  }

  /** One notification a key, so an update of the same key replaces the earlier one. */
  fun idFor(key: String): Int = (key.hashCode() and 0x7fffffff) or 0x10000

  /**
   * Kinds not listed here, such as the service's synthetic up and down alerts, land on the server
   * health channel.
   */
  private fun channelFor(kind: AlertKind): String = when (kind) {
    AlertKind.REPORT -> "nyx_reports"
    AlertKind.KEYWORD -> "nyx_chat"
    AlertKind.WATCHED_JOIN, AlertKind.WATCHED_LEAVE, AlertKind.BAN -> "nyx_players"
    else -> "nyx_server"
  }

  /**
   * The body is also given to BigTextStyle, so a long text can be expanded instead of being cut to
   * one line.
   */
  private fun builder(ctx: Context, channel: String, title: String, body: String) =
    Notification.Builder(ctx, channel)
      .setSmallIcon(R.drawable.nyx_ic_notification)
      .setColor(ACCENT)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))

  /**
   * Posting stops quietly when there is no manager or the user has disabled notifications, and a
   * SecurityException from posting is dropped so the caller carries on.
   */
  private fun notify(ctx: Context, id: Int, n: Notification) {
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    if (!nm.areNotificationsEnabled()) return
    try {
      nm.notify(id, n)
    } catch (e: SecurityException) {
    }
  }

  /** Posts [alert] with its link, its buttons under [gate], and no sound when it is silent. */
  fun post(ctx: Context, alert: Alert, profileId: String?, gate: CommandGate) {
    // Alerts with equal keys share this id, so a later alert for the same key replaces the earlier
    // notification.
    val id = idFor(alert.key)
    // alert.ts is in seconds; setWhen wants milliseconds, hence the factor of 1000.
    val b = builder(ctx, channelFor(alert.kind), alert.title, alert.body)
      .setAutoCancel(true)
      .setWhen(alert.ts * 1000)
      .setShowWhen(true)
      .setContentIntent(openIntent(ctx, DeepLinks.withServer(alert.deepLink, profileId), id))
    // A silent alert still updates its notification but does not sound again; setSilent exists
    // only from Android 12 (S).
    if (alert.silent) {
      b.setOnlyAlertOnce(true)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setSilent(true)
    }
    // The buttons come from NotificationActions.forAlert, which is handed the gate, so the command
    // gate decides which buttons appear.
    for (action in NotificationActions.forAlert(alert, gate)) {
      val intent = when (action) {
        // Uses id + 1 as the request code, apart from the content intent's id; an alert without a
        // player id gets a player link with an empty id.
        NotificationActions.Action.OPEN_PLAYER ->
          openIntent(ctx, DeepLinks.withServer(DeepLinks.player(alert.playerId ?: ""), profileId), id + 1)
        NotificationActions.Action.REPLY_THANKS -> button(ctx, NotificationActionReceiver.ACTION_REPLY_THANKS, alert, id)
        NotificationActions.Action.MARK_READ -> button(ctx, NotificationActionReceiver.ACTION_MARK_READ, alert, id)
      }
      // Actions are built without an icon; only the label shows.
      b.addAction(Notification.Action.Builder(null, action.label, intent).build())
    }
    notify(ctx, id, b.build())
  }

  /**
   * Extras do not count when the platform matches PendingIntents, so the request code mixes in the
   * notification id: with FLAG_UPDATE_CURRENT, buttons of two notifications would otherwise
   * overwrite each other's report id.
   */
  private fun button(ctx: Context, action: String, alert: Alert, notificationId: Int): PendingIntent =
    PendingIntent.getBroadcast(
      ctx,
      notificationId + action.hashCode(),
      Intent(ctx, NotificationActionReceiver::class.java).setAction(action)
        .putExtra(NotificationActionReceiver.EXTRA_REPORT_ID, alert.reportId ?: -1L)
        .putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ID, notificationId),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  /**
   * Replaces a report's notification with the outcome of a reply from its button; a sent reply
   * replaces it quietly, a failed one alerts again.
   */
  fun replyResult(ctx: Context, notificationId: Int, reportId: Long, text: Copy.Text, ok: Boolean) {
    // A notification id of 0 means none came with the button's intent; the id is then derived from
    // the key "report:<reportId>".
    val id = if (notificationId != 0) notificationId else idFor("report:$reportId")
    // The link carries the saved config's profile id, or none when no config can be loaded.
    val link = DeepLinks.withServer(DeepLinks.report(reportId), SecureConfig.load(ctx)?.profileId)
    val b = builder(ctx, "nyx_reports", text.title, text.body)
      .setAutoCancel(true)
      .setOnlyAlertOnce(ok)
      .setContentIntent(openIntent(ctx, link, id))
    notify(ctx, id, b.build())
  }

  /** The watch's own ongoing notification. */
  fun ongoing(ctx: Context, title: String, text: String): Notification =
    builder(ctx, CHANNEL_WATCH, title, text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setContentIntent(openIntent(ctx, DeepLinks.HOME, ONGOING_ID))
      .build()

  fun updateOngoing(ctx: Context, n: Notification) = notify(ctx, ONGOING_ID, n)

  /**
   * Posted on the server health channel with a content intent that opens the home link.
   */
  fun unpaired(ctx: Context, server: String) {
    notify(
      ctx,
      UNPAIRED_ID,
      builder(ctx, "nyx_server", Copy.UNPAIRED_TITLE, Copy.unpairedBody(server))
        .setAutoCancel(true)
        .setContentIntent(openIntent(ctx, DeepLinks.HOME, UNPAIRED_ID))
        .build(),
    )
  }
}
