/*
 * Checks the relay link as the service runs it: session opening, close codes and bye, and
 * reconnecting after a drop. connect waits until the state is connected, the plugin is present and
 * maxPlayers is known, so later reads of status see the full session. The last two tests call
 * RelayDeviceSession, RelayClose and Failures directly, without the service, to check how frames,
 * close codes and socket errors map to outcomes.
 */
package dev.luna.nyxwatch

import dev.luna.Device
import dev.luna.nyxwatch.core.ConnectFailure
import dev.luna.nyxwatch.core.Copy
import dev.luna.nyxwatch.core.Failures
import dev.luna.nyxwatch.core.RelayClose
import dev.luna.nyxwatch.core.RelayDeviceSession

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The relay link through the service: the session opens, close codes and bye, reconnects. */
@RunWith(RobolectricTestRunner::class)
class WatchRelayTest {
  @get:Rule
  val watch = WatchRule()
  private val relay get() = watch.relay
  private val host get() = watch.host

  private fun status() = watch.status()

  private fun connect() {
    host.callFunction("NyxWatch", "start", relay.configMap())
    assertTrue(Device.await { status().let { it["state"] == "connected" && it["plugin"] == true && it["maxPlayers"] != null } })
  }

  @Test
  fun theSessionOpensWithRoleAndPluginVersion() {
    val seen = ArrayList<Map<String, Any?>?>()
    host.addListener("NyxWatch", "onStateChange") { seen += it }
    connect()
    val s = status()
    assertEquals("owner", s["role"])
    // Role, plugin version and maxPlayers come from the relay's session data.
    assertEquals("1.4.0", s["pluginVersion"])
    assertEquals(50, s["maxPlayers"])
    assertTrue(seen.any { it?.get("state") == "connected" })
  }

  @Test
  fun closeCode4401LeavesTheWatchUnpaired() {
    connect()
    // Close code 4401 stops the service, clears enabled, leaves the state unpaired and posts the
    // unpaired notification.
    relay.handle("close 4401")
    assertTrue(Device.await { !Device.running(NyxWatchService::class.java) })
    val s = status()
    assertEquals("unpaired", s["state"])
    assertEquals(false, s["enabled"])
    assertTrue(Device.notifications.any { it.notification.extras.getString("android.title") == Copy.UNPAIRED_TITLE })
  }

  @Test
  fun byeRevokedLeavesTheWatchUnpaired() {
    connect()
    relay.handle("bye revoked")
    assertTrue(Device.await { !Device.running(NyxWatchService::class.java) })
    assertEquals("unpaired", status()["state"])
  }

  @Test
  fun aDroppedSocketReconnectsAfterTheBackoff() {
    connect()
    relay.handle("drop")
    assertTrue(Device.await { status()["state"] == "reconnecting" })
    val s = status()
    // While reconnecting, status carries the next retry time and the last error.
    assertNotNull(s["retryAt"])
    assertNotNull(s["lastError"])
    Device.pump(2_000)
    assertTrue(Device.await { status()["state"] == "connected" })
    // The relay saw a second session, so the watch really opened a new one.
    assertTrue(relay.awaitSessions(2))
  }

  @Test
  fun aFailEventEndsTheSession() {
    // Builds a session straight from the config's credentials, with no socket or service.
    val session = RelayDeviceSession(WatchConfig.fromMap(relay.configMap()).credentials())
    // Text that is not a frame gives a single Fail event and closes the session; after that
    // further text yields nothing and seal returns null.
    assertTrue(session.onRelayText("not a frame").single() is RelayDeviceSession.Event.Fail)
    assertEquals(RelayDeviceSession.Phase.CLOSED, session.phase)
    assertTrue(session.onRelayText("{\"t\":\"pong\"}").isEmpty())
    assertNull(session.seal("{}"))
  }

  @Test
  fun closeCodesAndSocketErrorsMapToTheirOutcome() {
    assertEquals(ConnectFailure.UNPAIRED, RelayClose.failureFor(4401))
    assertEquals(ConnectFailure.LIMITED, RelayClose.failureFor(4429))
    assertEquals(ConnectFailure.OFFLINE, RelayClose.failureFor(4503))
    assertEquals(ConnectFailure.CLOSED, RelayClose.failureFor(1000))
    assertEquals(ConnectFailure.REFUSED, Failures.classify("java.net.ConnectException", "Failed to connect", null))
    // Rate limiting does not count as losing the server, while OFFLINE does.
    assertFalse(Failures.countsAsLost(ConnectFailure.LIMITED))
    assertTrue(Failures.countsAsLost(ConnectFailure.OFFLINE))
  }
}
