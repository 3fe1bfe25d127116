/*
 * Calls the NyxWatch module's start, stop, forget and status functions the way JavaScript does,
 * and sends the boot broadcast. A start with a bad config throws before any service runs; a good
 * one starts NyxWatchService in the foreground. stop keeps the saved config but clears enabled,
 * forget clears the config, and the boot receiver starts the service only when enabled is set.
 * status is read after each step to check running, state, enabled and configured.
 */
package dev.luna.nyxwatch

import android.content.Intent

import dev.luna.Device

import expo.modules.kotlin.exception.CodedException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The watch lifecycle through the module, as JavaScript calls it: start, stop, forget, status, boot. */
@RunWith(RobolectricTestRunner::class)
class WatchLifecycleTest {
  @get:Rule
  val watch = WatchRule()
  private val relay get() = watch.relay
  private val host get() = watch.host

  private fun status() = watch.status()

  private fun startWatch() {
    host.callFunction("NyxWatch", "start", relay.configMap())
    Device.pump()
  }

  @Test
  fun startRunsTheWatchInTheForegroundAndReportsIt() {
    // An http relay URL makes start throw a CodedException with E_BAD_CONFIG, before the listener
    // is added.
    val bad = assertThrows(CodedException::class.java) {
      host.callFunction("NyxWatch", "start", relay.configMap() + ("relayUrl" to "http://example.com"))
    }
    assertEquals("E_BAD_CONFIG", bad.code)
    val states = ArrayList<Map<String, Any?>?>()
    // Collects every onStateChange payload so the test can check that one reported running.
    host.addListener("NyxWatch", "onStateChange") { states += it }

    startWatch()
    val service = NyxWatchService.instance
    assertNotNull(service)
    // A foreground notification shows the service called startForeground.
    assertNotNull(shadowOf(service).lastForegroundNotification)
    val s = status()
    assertEquals(true, s["running"])
    assertEquals(true, s["configured"])
    assertEquals(true, s["enabled"])
    assertEquals("Stand-in server", s["serverName"])
    assertTrue(states.any { it?.get("running") == true })
  }

  @Test
  fun stopKeepsTheConfigAndForgetClearsIt() {
    startWatch()
    host.callFunction("NyxWatch", "stop")
    Device.pump()
    assertFalse(Device.running(NyxWatchService::class.java))
    var s = status()
    assertEquals(false, s["running"])
    assertEquals("stopped", s["state"])
    // Stop clears enabled but keeps configured, so the watch can be started again without pairing.
    assertEquals(false, s["enabled"])
    assertEquals(true, s["configured"])

    host.callFunction("NyxWatch", "forget")
    s = status()
    assertEquals(false, s["configured"])
    assertEquals("stopped", s["state"])
  }

  @Test
  fun bootStartsTheWatchOnlyWhenEnabledWithStartOnBoot() {
    startWatch()
    host.callFunction("NyxWatch", "stop")
    Device.pump()
    // After a stop enabled is false, so the boot broadcast leaves the service off.
    Device.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    Device.pump()
    assertFalse(Device.running(NyxWatchService::class.java))

    // Setting enabled directly in PrefsStore is enough for the next boot broadcast to start the
    // service.
    PrefsStore(Device.app).enabled = true
    Device.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    Device.pump()
    assertTrue(Device.running(NyxWatchService::class.java))
  }
}
