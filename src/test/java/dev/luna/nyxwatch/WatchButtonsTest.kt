/*
 * Checks the report notification's action buttons through the running watch. report starts the
 * watch, waits for the plugin, posts report 7 and returns its notification id. tap sends the named
 * action's PendingIntent and pumps the device. Each test then reads the outcome from the
 * notification with that same id, and from the relay's recorded replies and commands.
 */
package dev.luna.nyxwatch

import android.service.notification.StatusBarNotification

import dev.luna.Device
import dev.luna.nyxwatch.core.Copy
import dev.luna.nyxwatch.core.ReportReply

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The report notification's buttons: Reply thanks and Mark read, through the running watch. */
@RunWith(RobolectricTestRunner::class)
class WatchButtonsTest {
  @get:Rule
  val watch = WatchRule()
  private val relay get() = watch.relay
  private val host get() = watch.host

  private fun title(n: StatusBarNotification) = watch.title(n)
  private fun body(n: StatusBarNotification) = watch.text(n)
  private fun byId(id: Int) = Device.notifications.firstOrNull { it.id == id }

  /** Connects and posts report 7; returns its notification id. */
  private fun report(): Int {
    host.callFunction("NyxWatch", "start", relay.configMap())
    assertTrue(Device.await { watch.status()["plugin"] == true })
    relay.handle("""event report {"id":7,"reporterName":"Ann","targetName":"Bob"}""")
    assertTrue(Device.await { Device.notifications.any { title(it) == "Report on Bob" } })
    return Device.notifications.first { title(it) == "Report on Bob" }.id
  }

  private fun tap(id: Int, button: String) {
    byId(id)!!.notification.actions.first { it.title == button }.actionIntent.send()
    Device.pump()
  }

  @Test
  fun replyThanksSendsTheReplyOnce() {
    val id = report()
    // Taken before the first tap so the second send can reuse the same intent after the
    // notification has been rewritten.
    val replyButton = byId(id)!!.notification.actions.first { it.title == "Reply thanks" }
    tap(id, "Reply thanks")
    assertTrue(Device.await { byId(id)?.let(::title) == Copy.replySent().title })
    // The relay received exactly one reply, carrying the THANKS text.
    assertEquals(ReportReply.THANKS, relay.reportReplies().single().text)

    // Sending the same action again is refused; the notification switches to the failure copy with
    // the ALREADY reason.
    replyButton.actionIntent.send()
    Device.pump()
    assertTrue(Device.await { byId(id)?.let(::title) == "Reply not sent" })
    assertEquals(Copy.replyFailed(Copy.ReplyFailure.ALREADY).body, body(byId(id)!!))
  }

  @Test
  fun markReadRemovesTheNotificationAndTellsThePlugin() {
    val id = report()
    tap(id, "Mark read")
    assertNotNull(relay.awaitCommand("nyx.report.read 7"))
    // By the time the read command reached the relay, the notification was already removed.
    assertTrue(byId(id) == null)
  }

  @Test
  fun replyWithNoWatchRunningSaysNotConnected() {
    val id = report()
    // With the watch stopped, the report notification stays and the tap rewrites it with the
    // OFFLINE failure body.
    host.callFunction("NyxWatch", "stop")
    Device.pump()
    tap(id, "Reply thanks")
    assertEquals(Copy.replyFailed(Copy.ReplyFailure.OFFLINE).body, body(byId(id)!!))
  }
}
