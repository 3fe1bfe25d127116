package dev.luna.nyxwatch

import android.app.Notification
import android.service.notification.StatusBarNotification

import com.facebook.react.ReactHost

import dev.luna.Device
import dev.luna.nyxwatch.core.Copy
import dev.luna.nyxwatch.core.ReportReply
import dev.luna.relaystandin.RelayStandIn

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The report notification's buttons: Reply thanks and Mark read, through the running watch. */
@RunWith(RobolectricTestRunner::class)
class WatchButtonsTest {
  private val relay = RelayStandIn().start()
  private val host: ReactHost = Device.launch()

  @After
  fun tearDown() {
    Device.reset()
    relay.close()
  }

  private fun title(n: StatusBarNotification) = n.notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
  private fun body(n: StatusBarNotification) = n.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
  private fun byId(id: Int) = Device.notifications.firstOrNull { it.id == id }

  /** Connects and posts report 7; returns its notification id. */
  private fun report(): Int {
    host.callFunction("NyxWatch", "start", relay.configMap())
    assertTrue(Device.await { (host.callFunction("NyxWatch", "status") as Map<*, *>)["plugin"] == true })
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
    val replyButton = byId(id)!!.notification.actions.first { it.title == "Reply thanks" }
    tap(id, "Reply thanks")
    assertTrue(Device.await { byId(id)?.let(::title) == Copy.replySent().title })
    assertEquals(ReportReply.THANKS, relay.reportReplies().single().text)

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
    assertTrue(byId(id) == null)
  }

  @Test
  fun replyWithNoWatchRunningSaysNotConnected() {
    val id = report()
    host.callFunction("NyxWatch", "stop")
    Device.pump()
    tap(id, "Reply thanks")
    assertEquals(Copy.replyFailed(Copy.ReplyFailure.OFFLINE).body, body(byId(id)!!))
  }
}
