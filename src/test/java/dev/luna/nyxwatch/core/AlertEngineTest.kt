/*
 * Runs AlertEngine directly on a MemoryStore, a clock that reads nowMs and a server name of Alpha.
 * Live events and catch-up batches go in and come back as alerts, and tick emits any held work
 * once nowMs has moved on. The tests check report ids and links, the folding of a keyword burst,
 * and the catch-up summary.
 */
package dev.luna.nyxwatch.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mended core: events become alerts with their ids and links, bursts fold, catch-up sums up. */
@RunWith(RobolectricTestRunner::class)
class AlertEngineTest {
  /**
   * Milliseconds for the engine's clock; events carry seconds, hence nowSec.
   */
  private var nowMs = 1_700_000_000_000L
  private val engine = AlertEngine(MemoryStore(), { nowMs }, { "Alpha" })
  private val nowSec get() = nowMs / 1000

  private fun event(seq: Long, type: String, data: String, ts: Long = nowSec) = NyxEvent(seq, type, ts, JSONObject(data))

  @Test
  fun reportEventBecomesAlertWithItsIdsAndLink() {
    val alerts = engine.onLiveEvent(
      event(1, "report", """{"id":42,"targetId":"76561198000000001","targetName":"Bob","reporterName":"Ann","subject":"aim","message":"x","kind":"cheat"}"""),
    ).alerts
    val a = alerts.single()
    assertEquals(AlertKind.REPORT, a.kind)
    assertEquals(42L, a.reportId)
    assertEquals("76561198000000001", a.playerId)
    assertEquals("nyxcontrol://reports/42", a.deepLink)
    // The key report:42 identifies this alert, so later alerts with the same key update it.
    assertEquals("report:42", a.key)
    assertFalse(a.silent)
  }

  @Test
  fun keywordBurstFoldsIntoOneSilentUpdate() {
    val chat = """{"userId":"76561198000000002","name":"Eve","message":"he is a hacker"}"""
    val first = engine.onLiveEvent(event(1, "chat", chat)).alerts.single()
    assertFalse(first.silent)
    // The second keyword inside the burst window is held until the update throttle allows it.
    assertTrue(engine.onLiveEvent(event(2, "chat", chat, nowSec + 5)).alerts.isEmpty())
    // Moving exactly KEYWORD_UPDATE_SEC ahead lets tick release the held update, silent and with
    // the first alert's key.
    nowMs += AlertEngine.KEYWORD_UPDATE_SEC * 1000
    val update = engine.tick().alerts.single()
    assertTrue(update.silent)
    assertEquals(first.key, update.key)
  }

  @Test
  fun catchUpPostsFourAndSummarisesTheRest() {
    // onConnected comes first, so the six events are handled as one catch-up batch.
    engine.onConnected()
    val events = (1L..6L).map {
      event(it, "report", """{"id":$it,"targetName":"T$it","reporterName":"R"}""")
    }
    val alerts = engine.onCatchUp(events).alerts
    // The summary comes first, has no seq and links to the report list; exactly MAX_INDIVIDUAL
    // reports are posted on their own.
    val summary = alerts.first()
    assertEquals(AlertKind.SUMMARY, summary.kind)
    assertEquals(null, summary.seq)
    assertEquals("nyxcontrol://reports", summary.deepLink)
    assertEquals(CatchUp.MAX_INDIVIDUAL, alerts.count { it.kind == AlertKind.REPORT })
  }
}
