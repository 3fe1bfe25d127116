/*
 * Checks what the watch posts when the server goes away and comes back, the restart countdown, and
 * the two home-screen widgets. Each test connects through the module and waits for maxPlayers,
 * which the widgets' counts depend on. stayAwayPastTheGrace takes the plugin offline, moves the
 * watch clock past the grace and pumps, so the service's tick decides between down and restarting.
 * Widgets are created with Robolectric's AppWidgetManager shadow and read back by view id.
 */
package dev.luna.nyxwatch

import android.appwidget.AppWidgetManager
import android.widget.TextView

import dev.luna.Device
import dev.luna.nyxwatch.widgets.PlayersWidgetProvider
import dev.luna.nyxwatch.widgets.StatusWidgetProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Down and up, the server's restart countdown, and the widgets' live data. */
@RunWith(RobolectricTestRunner::class)
class WatchDownUpTest {
  @get:Rule
  val watch = WatchRule()
  private val relay get() = watch.relay
  private val host get() = watch.host

  private fun status() = watch.status()

  private fun connect() {
    host.callFunction("NyxWatch", "start", relay.configMap())
    assertTrue(Device.await { status()["state"] == "connected" && status()["maxPlayers"] != null })
  }

  private fun titles() = Device.notifications.map { watch.title(it) }

  /** Keeps the watch away past the down grace; the tick then decides. */
  private fun stayAwayPastTheGrace() {
    // Taking the plugin offline sends the watch to reconnecting; moving the clock 61 s and pumping
    // 6 s lets a tick see the absence as past the grace.
    relay.handle("plugin offline")
    assertTrue(Device.await { status()["state"] == "reconnecting" })
    watch.offsetMs += 61_000
    Device.pump(6_000)
  }

  @Test
  fun aLongAbsencePostsDownThenBackUp() {
    connect()
    stayAwayPastTheGrace()
    assertTrue(Device.await { "Stand-in server is down" in titles() })
    assertEquals(true, status()["down"])

    relay.handle("plugin on")
    // Each poll pumps 10 s, so within the 20 s wait a later tick posts the back-up notice.
    assertTrue(Device.await(20_000) { Device.pump(10_000); "Stand-in server is back up" in titles() })
    // Only one title with that prefix remains, so the up notice replaced the down one.
    assertEquals(1, titles().count { it!!.startsWith("Stand-in server is") })
    val up = Device.notifications.first { watch.title(it) == "Stand-in server is back up" }
    // The body gives how long the server was down.
    assertTrue(watch.text(up)!!.startsWith("Down for"))
  }

  @Test
  fun aServerRestartRunsTheCountdownAndExplainsTheDrop() {
    connect()
    relay.handle("console Restarting in 300 seconds")
    // Notification id 2 is the countdown posted for a console restart line.
    assertTrue(Device.await { Device.notifications.any { it.id == 2 } })
    // An interrupted restart removes the countdown.
    relay.handle("console Restart interrupted")
    assertTrue(Device.await { Device.notifications.none { it.id == 2 } })

    relay.handle("console Restarting in 300 seconds")
    assertTrue(Device.await { Device.notifications.any { it.id == 2 } })
    // A pending restart countdown turns the same long absence into a restarting notice instead of
    // a down one.
    stayAwayPastTheGrace()
    assertTrue(Device.await { "Stand-in server is restarting" in titles() })
  }

  @Test
  fun theWidgetsShowHeartbeatsAndPlayersThenStopped() {
    val widgets = shadowOf(AppWidgetManager.getInstance(Device.app))
    val statusId = widgets.createWidget(StatusWidgetProvider::class.java, R.layout.nyx_widget_status)
    val playersId = widgets.createWidget(PlayersWidgetProvider::class.java, R.layout.nyx_widget_players)
    fun text(widget: Int, view: Int) = widgets.getViewFor(widget).findViewById<TextView>(view).text.toString()

    connect()
    relay.handle("""event connect {"userId":"76561198000000005","name":"Zed"}""")
    relay.handle("""event connect {"userId":"76561198000000006","name":"Amy"}""")
    // The heartbeat gives 55 fps and two players; with maxPlayers 50 from the session the widgets
    // show 2/50.
    relay.handle("heartbeat 55 2")
    // Each poll pumps 1 s so the widget updates are applied before the views are read.
    assertTrue(Device.await { Device.pump(1_000); text(statusId, R.id.nyx_fps) == "55 fps" && text(playersId, R.id.nyx_p2_name).isNotEmpty() })
    assertEquals("2/50", text(statusId, R.id.nyx_big))
    assertEquals("2/50", text(playersId, R.id.nyx_count))
    assertEquals(setOf("Zed", "Amy"), setOf(text(playersId, R.id.nyx_p1_name), text(playersId, R.id.nyx_p2_name)))

    // Stopping the watch rewrites both widgets to their not-watching text.
    host.callFunction("NyxWatch", "stop")
    Device.pump()
    assertEquals("not watching", text(statusId, R.id.nyx_caption))
    assertEquals("Not watching. Open the app to start", text(playersId, R.id.nyx_footer))
  }
}
