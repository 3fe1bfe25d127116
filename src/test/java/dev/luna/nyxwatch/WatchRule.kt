/*
 * A per-test JUnit rule: before starts a RelayStandIn, launches the app's React host, and sets
 * NyxWatchService's clock to real time plus offsetMs. Tests raise offsetMs to jump the watch's
 * time forward without waiting. after puts the plain clock back, resets the device, then closes
 * the relay. The helpers read the module's status and a notification's title and text.
 */
package dev.luna.nyxwatch

import android.app.Notification
import android.service.notification.StatusBarNotification

import com.facebook.react.ReactHost

import dev.luna.Device
import dev.luna.relaystandin.RelayStandIn

import org.junit.rules.ExternalResource

/** One test's app, opened through its host, and its relay stand-in; the watch's clock runs [offsetMs] ahead. */
class WatchRule : ExternalResource() {
  lateinit var relay: RelayStandIn
  lateinit var host: ReactHost
  var offsetMs = 0L

  override fun before() {
    relay = RelayStandIn().start()
    host = Device.launch()
    // The lambda reads offsetMs on every call, so later changes to it take effect at once.
    NyxWatchService.clock = { System.currentTimeMillis() + offsetMs }
  }

  override fun after() {
    // The clock sits on NyxWatchService rather than on this rule, so it is restored or the next
    // test would inherit the offset.
    NyxWatchService.clock = { System.currentTimeMillis() }
    Device.reset()
    relay.close()
  }

  fun status() = host.callFunction("NyxWatch", "status") as Map<*, *>

  /**
   * Null when the notification has no title extra.
   */
  fun title(n: StatusBarNotification) = n.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
  fun text(n: StatusBarNotification) = n.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
