/*
 * Handles boot and app-update broadcasts in a fixed order of checks: widgets are refreshed first,
 * then the service start is gated on the stored enabled flag, a loadable config and its boot
 * setting.
 */
package dev.luna.nyxwatch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import dev.luna.nyxwatch.widgets.Widgets

/** Refreshes the widgets and, when enabled, starts the watch service after boot or an app update. */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) {
      return
    }

    // Runs before the gates below, so widgets refresh even when the service stays off.
    Widgets.updateAll(context)

    val prefs = PrefsStore(context)
    if (!prefs.enabled) return
    val config = SecureConfig.load(context) ?: return
    if (!config.startOnBoot) return
    try {
      NyxWatchService.start(context)
    } catch (error: Exception) {
      Log.w("NyxWatch", "could not start after $action: ${error::class.java.simpleName}")
    }
  }
}
