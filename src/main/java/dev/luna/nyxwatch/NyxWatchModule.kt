package dev.luna.nyxwatch

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import dev.luna.nyxwatch.core.SeqDedupe
import dev.luna.nyxwatch.widgets.Widgets

import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The JS-facing controller for the watch service. Two ways to stop it, both wired to
 * the same service teardown:
 *   - [stop]:   clears `enabled` and stops the service. The stored config is kept.
 *   - [forget]: stops the service AND clears the stored config.
 */
class NyxWatchModule : Module() {

  /**
   * Resolved again on each access, and throws E_NO_CONTEXT once the React context is gone.
   * Functions read it once into a local.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext
      ?: throw CodedException("E_NO_CONTEXT", "React context is gone", null)

  /**
   * Held in one field so that addListener and removeListener get the same instance. A fresh lambda
   * at each call would never be removed.
   */
  private val listener: (WatchSnapshot) -> Unit = { sendEvent("onStateChange", it.toMap()) }

  override fun definition() = ModuleDefinition {
    Name("NyxWatch")

    Events("onStateChange")

    OnStartObserving { WatchBus.addListener(listener) }
    OnStopObserving { WatchBus.removeListener(listener) }
    // Also detaches here, in case the module is destroyed while JS is still observing.
    OnDestroy { WatchBus.removeListener(listener) }

    /** Start (or resume) monitoring with the given config and return the current status. */
    AsyncFunction("start") { cfg: Map<String, Any?> ->
      val config = try {
        WatchConfig.fromMap(cfg)
      } catch (e: IllegalArgumentException) {
        // Only IllegalArgumentException becomes E_BAD_CONFIG. Any other exception from fromMap
        // propagates unchanged.
        throw CodedException("E_BAD_CONFIG", e.message ?: "bad config", null)
      }
      val ctx = context
      NyxWatchService.startWith(ctx, config)
      status(ctx)
    }

    /** Stop the service but KEEP the stored config. */
    AsyncFunction("stop") {
      val ctx = context
      PrefsStore(ctx).enabled = false
      NyxWatchService.stop(ctx)
    }

    /** Stop the service AND clear the stored config. */
    AsyncFunction("forget") {
      val ctx = context
      PrefsStore(ctx).enabled = false
      // Resetting unpaired makes status report "stopped" rather than "unpaired" once the config is
      // forgotten.
      PrefsStore(ctx).unpaired = false
      NyxWatchService.stop(ctx)
      SecureConfig.clear(ctx)
    }

    Function("status") { status(context) }

    /** Request POST_NOTIFICATIONS on API 33+; below that, report whether notifications are enabled. */
    AsyncFunction("requestNotificationPermission") { promise: Promise ->
      val ctx = context
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Permissions.askForPermissionsWithPermissionsManager(
          appContext.permissions,
          promise,
          Manifest.permission.POST_NOTIFICATIONS,
        )
      } else {
        val granted = (ctx.getSystemService(NotificationManager::class.java)
          ?.areNotificationsEnabled() == true)
        // Below API 33 there is no runtime prompt, so canAskAgain is always false.
        promise.resolve(
          mapOf(
            "status" to if (granted) "granted" else "denied",
            "granted" to granted,
            "canAskAgain" to false,
            "expires" to "never",
          )
        )
      }
    }

    /** Show the system "allow unrestricted battery" prompt (REQUEST_IGNORE_BATTERY_OPTIMIZATIONS). */
    AsyncFunction("requestIgnoreBatteryOptimizations") {
      val ctx = context
      // Returns true only when already exempt. Otherwise it opens the prompt and returns false
      // without waiting for the user's choice, so callers must re-check through status.
      if (ignoringBatteryOptimizations(ctx)) return@AsyncFunction true
      val intent = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${ctx.packageName}"),
      )
      val act = appContext.currentActivity
      // Starting an activity from the application context, with no current activity, requires
      // FLAG_ACTIVITY_NEW_TASK.
      if (act != null) act.startActivity(intent) else ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      false
    }

    // ---- Global countdown ------------------------------------------------------------------

    /** Show the global countdown warning. `kind` falls back to "restart" unless it is "wipe". */
    AsyncFunction("showCountdown") { o: Map<String, Any?> ->
      val ctx = context
      // JS numbers may arrive as Double; toLong truncates any fraction.
      val endsAtMs = (o["endsAtMs"] as? Number)?.toLong()
        ?: throw CodedException("E_BAD_ARGS", "endsAtMs is required", null)
      // Null, a non-string or any other value becomes "restart".
      val kind = (o["kind"] as? String)?.takeIf { it == "wipe" || it == "restart" } ?: "restart"
      // A blank title is passed on as null.
      val title = (o["title"] as? String)?.takeIf { it.isNotBlank() }
      val serverName = SecureConfig.load(ctx)?.displayName() ?: "Server"
      val fromServer = (o["fromServer"] as? Boolean) ?: false
      Countdown.show(ctx, kind, title, endsAtMs, serverName, fromServer)
    }

    /** Clear the global countdown warning. */
    AsyncFunction("clearCountdown") { Countdown.clear(context) }

    // ---- Home-screen widgets ---------------------------------------------------------------

    /** Re-render all NyxWatch widgets. */
    AsyncFunction("updateWidgets") { Widgets.updateAll(context) }

    // ---- Launcher shortcuts ----------------------------------------------------------------

    /** Publish dynamic launcher shortcuts. */
    AsyncFunction("setShortcuts") { shortcuts: List<Map<String, Any?>> ->
      Shortcuts.publish(context, shortcuts)
    }
  }

  private fun status(ctx: Context): Map<String, Any?> {
    val snap = WatchBus.snapshot
    // With no live service instance, the status is built from stored prefs and config instead of
    // the bus snapshot.
    val svc = NyxWatchService.instance
    val core =
      if (svc != null) snap.toMap()
      else {
        val prefs = PrefsStore(ctx)
        val cfg = SecureConfig.load(ctx)
        WatchSnapshot(
          running = false,
          state = if (prefs.unpaired) "unpaired" else "stopped",
          serverName = cfg?.displayName(),
          lastSeq = SeqDedupe(prefs).lastSeq
        ).toMap()
      }

    val nm = ctx.getSystemService(NotificationManager::class.java)
    val notificationsEnabled = nm?.areNotificationsEnabled() == true
    // API 36+: whether this app may post promoted (Live Update) notifications.
    val liveUpdatesAllowed =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA &&
        nm?.canPostPromotedNotifications() == true

    // Keys in the right-hand map replace any same-named keys from core.
    return core + mapOf(
      "enabled" to PrefsStore(ctx).enabled,
      "profileId" to SecureConfig.load(ctx)?.profileId?.takeIf { it.isNotEmpty() },
      "configured" to (SecureConfig.load(ctx) != null),
      "notificationsEnabled" to notificationsEnabled,
      "ignoringBatteryOptimizations" to ignoringBatteryOptimizations(ctx),
      "liveUpdatesAllowed" to liveUpdatesAllowed
    )
  }

  private fun ignoringBatteryOptimizations(ctx: Context): Boolean =
    ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true
}
