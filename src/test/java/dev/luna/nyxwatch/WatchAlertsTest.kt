/*
 * Starts the watch through the module, feeds lines to the relay with relay.handle, and checks the
 * notifications that appear, found by title in Device.notifications. It covers report links and
 * buttons, a chat keyword burst folding into one update, per-kind push rules, quiet hours and
 * catch-up after a drop. Each test calls connect first, so events arrive only once the session,
 * and usually the plugin, is up. Time-driven cases move watch.offsetMs to shift the service's
 * clock, then pump the device so its timed work runs.
 */
package dev.luna.nyxwatch

import android.app.Notification
import android.service.notification.StatusBarNotification

import dev.luna.Device

import java.time.Instant
import java.time.ZoneOffset

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plugin events, chat and catch-up become notifications under the user's rules. */
@RunWith(RobolectricTestRunner::class)
class WatchAlertsTest {
  @get:Rule
  val watch = WatchRule()
  private val relay get() = watch.relay
  private val host get() = watch.host

  /**
   * Defaults to the relay's own config; callers merge overrides onto it, as the read-only case
   * does with liveReadOnly.
   */
  private fun connect(config: Map<String, Any?> = relay.configMap()) {
    host.callFunction("NyxWatch", "start", config)
    // A read-only watch may not send the plugin probe, so only the session is awaited there.
    val probe = config["liveReadOnly"] != true
    assertTrue(Device.await { watch.status().let { it["state"] == "connected" && (!probe || it["plugin"] == true) } })
    // The condition never holds, so the result is ignored and the call only lets time pass before
    // the test feeds events.
    Device.await(300) { false }
  }

  private fun title(n: StatusBarNotification) = watch.title(n)
  private fun text(n: StatusBarNotification) = watch.text(n)
  private fun find(t: String): StatusBarNotification? = Device.notifications.firstOrNull { title(it) == t }
  /**
   * On a miss the assertion message lists every current title, which shows what was posted
   * instead.
   */
  private fun await(t: String): StatusBarNotification {
    assertTrue("no notification \"$t\" in ${Device.notifications.map(::title)}", Device.await { find(t) != null })
    return find(t)!!
  }

  @Test
  fun aReportCarriesItsLinkAndTheButtonsTheGateAllows() {
    connect()
    relay.handle("""event report {"id":7,"reporterName":"Ann","targetName":"Bob","targetId":"76561198000000001","subject":"aimbot"}""")
    val n = await("Report on Bob")
    assertEquals(listOf("Open player", "Reply thanks", "Mark read"), n.notification.actions.map { it.title.toString() })
    assertEquals("nyxcontrol://reports/7", org.robolectric.Shadows.shadowOf(n.notification.contentIntent).savedIntent.dataString)

    // Starts again with liveReadOnly set; the next report then offers only Open player, without
    // the reply and mark-read buttons.
    connect(relay.configMap() + ("liveReadOnly" to true))
    relay.handle("""event report {"id":8,"reporterName":"Ann","targetName":"Cid","targetId":"76561198000000002"}""")
    assertEquals(listOf("Open player"), await("Report on Cid").notification.actions.map { it.title.toString() })
  }

  @Test
  fun aKeywordBurstFoldsIntoOneSilentUpdate() {
    connect()
    relay.handle("chat Eve you hacker")
    val first = await("Eve in chat")
    // The first post of the burst alerts, so FLAG_ONLY_ALERT_ONCE is clear.
    assertEquals(0, first.notification.flags and Notification.FLAG_ONLY_ALERT_ONCE)
    relay.handle("chat Eve hacker again")
    // Moving the clock 16 s ahead lets the held update through; each failed poll pumps 5 s so the
    // service's tick gets to run.
    watch.offsetMs += 16_000
    assertTrue(Device.await { text(find("Eve in chat")!!)!!.contains("2 messages") || run { Device.pump(5_000); false } })
    val update = find("Eve in chat")!!
    // The same id means the update replaced the first notification rather than posting beside it,
    // which the count below also checks.
    assertEquals(first.id, update.id)
    assertTrue(update.notification.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
    assertEquals(1, Device.notifications.count { title(it) == "Eve in chat" })
  }

  @Test
  fun eachKindPostsUnlessTheRulesSwitchItOff() {
    // Only wipe is switched off; kinds the rules do not name, such as connect and alert, still
    // post.
    relay.rulesJson = """{"push":{"ban":true,"wipe":false}}"""
    connect()
    relay.handle("""event connect {"userId":"76561198000000003","name":"Zed","watched":true}""")
    relay.handle("""event ban {"userId":"76561198000000004","name":"Max","reason":"Cheating"}""")
    relay.handle("""event alert {"kind":"fps_low","value":12,"threshold":25}""")
    relay.handle("""event plugin_error {"plugin":"Kits","message":"boom"}""")
    relay.handle("""event wipe_detected {"map":"Procedural Map"}""")
    await("Zed joined")
    await("Max was banned")
    await("Low fps on Stand-in server")
    await("Kits failed")
    assertTrue(find("Stand-in server was wiped") == null)
  }

  @Test
  fun quietHoursHoldAlertsUntilOneSummary() {
    val now = Instant.now().atOffset(ZoneOffset.UTC)
    val hm = { t: java.time.OffsetDateTime -> "%02d:%02d".format(t.hour, t.minute) }
    // The quiet window runs from one hour before now to one hour after, in UTC, so the test is
    // inside it whenever it runs; at 13:20 it is 12:20 to 14:20.
    relay.rulesJson = """{"quietHours":{"enabled":true,"from":"${hm(now.minusHours(1))}","to":"${hm(now.plusHours(1))}","tz":"UTC"}}"""
    connect()
    relay.handle("""event report {"id":9,"reporterName":"Ann","targetName":"Bob"}""")
    relay.handle("""event plugin_error {"plugin":"Kits","message":"boom"}""")
    // The plugin error posts during quiet hours while the report is held.
    await("Kits failed")
    assertTrue(find("Report on Bob") == null)
    // Two hours ahead puts the clock past the window's end; pumping 6 s lets the tick post one
    // summary, and the held report is not posted on its own.
    watch.offsetMs += 2 * 3600_000L
    Device.pump(6_000)
    await("During quiet hours")
    assertFalse(find("Report on Bob") != null)
  }

  @Test
  fun catchUpPostsFourAndSummarisesTheRest() {
    connect()
    // A drop puts the watch into reconnecting, so the six reports arrive while it is away; after
    // the 2 s pump it reconnects and posts one summary plus four reports.
    relay.handle("drop")
    assertTrue(Device.await { watch.status()["state"] == "reconnecting" })
    for (id in 1..6) relay.handle("""event report {"id":$id,"reporterName":"Ann","targetName":"T$id"}""")
    Device.pump(2_000)
    await("While you were away")
    assertTrue(Device.await { Device.notifications.count { title(it)!!.startsWith("Report on") } == 4 })
  }
}
