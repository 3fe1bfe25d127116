/*
 * Handles the mark-read and reply actions from report notifications, forwarding them to the watch
 * service as a service intent when it is running.
 */
package dev.luna.nyxwatch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import dev.luna.nyxwatch.core.Copy

class NotificationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action
    val isMarkRead = action == ACTION_MARK_READ
    val isReply = action == ACTION_REPLY_THANKS
    if (!isMarkRead && !isReply) return

    // A missing report id reads as -1; mark-read still cancels the notification before the return
    // below.
    val reportId = intent.getLongExtra(EXTRA_REPORT_ID, -1L)
    val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
    if (isMarkRead && notificationId != 0) Notifier.cancel(context, notificationId)
    if (reportId < 0) return

    // Without a running service, mark-read does nothing further, while a reply posts a failed
    // result marked offline.
    if (NyxWatchService.instance != null) {
      val serviceAction =
        if (isMarkRead) NyxWatchService.ACTION_MARK_READ else NyxWatchService.ACTION_REPLY_THANKS
      try {
        context.startService(
          Intent(context, NyxWatchService::class.java)
            .setAction(serviceAction)
            .putExtra(EXTRA_REPORT_ID, reportId)
            .putExtra(EXTRA_NOTIFICATION_ID, notificationId),
        )
      } catch (error: Exception) {
        Log.w("NyxWatch", "$serviceAction not delivered: ${error::class.java.simpleName}")
      }
    } else if (isReply) {
      // No running service to send the reply: report it as failed because the app is offline.
      Notifier.replyResult(context, notificationId, reportId, Copy.replyFailed(Copy.ReplyFailure.OFFLINE), false)
    }
  }

  /**
   * onReceive compares the incoming action to these strings, and the service intent reuses the
   * same extra keys.
   */
  companion object {
    const val ACTION_MARK_READ = "dev.luna.nyxwatch.action.NOTIFICATION_MARK_READ"
    const val ACTION_REPLY_THANKS = "dev.luna.nyxwatch.action.NOTIFICATION_REPLY_THANKS"
    const val EXTRA_REPORT_ID = "reportId"
    const val EXTRA_NOTIFICATION_ID = "notificationId"
  }
}
