/*
 * Calls NyxWatch functions through the React host and checks their effects on Robolectric's
 * shadows: permission answers, started activities, posted notifications, rendered widget views and
 * published shortcuts. Each test prepares state through a shadow before the call, for example
 * denying a permission, marking the package exempt, creating widgets or pinning shortcuts. The
 * assertions then read those same shadows back. Every test launches the app afresh and tearDown
 * resets the device. The shortcut test swaps in RecordingShortcutManager to see which pinned ids
 * get disabled and with what message.
 */
package dev.luna.nyxwatch

import android.Manifest
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView

import com.facebook.react.ReactHost

import dev.luna.Device
import dev.luna.nyxwatch.core.Copy
import dev.luna.nyxwatch.widgets.PlayersWidgetProvider
import dev.luna.nyxwatch.widgets.StatusWidgetProvider
import dev.luna.nyxwatch.widgets.WidgetState

import expo.modules.kotlin.exception.CodedException

import java.util.Date

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowShortcutManager

/** Module calls as JavaScript makes them: permissions, battery, countdown, widgets, shortcuts. */
@RunWith(RobolectricTestRunner::class)
class ModuleCallsTest {
  private val host: ReactHost = Device.launch()
  private val app get() = Device.app

  @After
  fun tearDown() = Device.reset()

  private fun call(fn: String, vararg args: Any?) = host.callFunction("NyxWatch", fn, *args)

  @Test
  fun notificationPermissionResolvesTheSystemsAnswer() {
    // The same call is made twice and only the shadow's grant changes between them; canAskAgain
    // and expires stay the same in both answers.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(
      mapOf("status" to "denied", "granted" to false, "canAskAgain" to true, "expires" to "never"),
      call("requestNotificationPermission"),
    )
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(
      mapOf("status" to "granted", "granted" to true, "canAskAgain" to true, "expires" to "never"),
      call("requestNotificationPermission"),
    )
  }

  @Test
  fun batteryExemptionIsTrueWhenExemptElseOpensTheSystemPrompt() {
    // The package is not exempt by default, so the call returns false and starts the system
    // request for this package.
    assertEquals(false, call("requestIgnoreBatteryOptimizations"))
    val prompt = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
    assertEquals(Uri.parse("package:dev.luna.nyxcontrol"), prompt.data)

    shadowOf(app.getSystemService(PowerManager::class.java))
      .setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call("requestIgnoreBatteryOptimizations"))
    // Once exempt, the call starts no activity.
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun showCountdownPostsTheCountdownAndClearCountdownRemovesIt() {
    // A countdown with a kind but no endsAtMs is refused with E_BAD_ARGS, and nothing is posted.
    val bad = assertThrows(CodedException::class.java) { call("showCountdown", mapOf("kind" to "wipe")) }
    assertEquals("E_BAD_ARGS", bad.code)
    assertTrue(Device.notifications.isEmpty())

    // The app's own clock is the wall clock (Robolectric leaves app classes uninstrumented).
    val endsAt = System.currentTimeMillis() + 240_000
    // With no title given, the title is built from the kind, a server name and the end time as a
    // clock label.
    call("showCountdown", mapOf("endsAtMs" to endsAt.toDouble(), "kind" to "wipe"))
    var n = countdown()
    val pattern = if (DateFormat.is24HourFormat(app)) "HH:mm" else "h:mm a"
    // The expected label follows the device's 12 or 24 hour setting, so the test holds under
    // either.
    val label = DateFormat.format(pattern, Date(endsAt)).toString()
    assertEquals(Copy.countdownTitle("wipe", "Server", label), n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Countdown started from the app", n.extras.getString(Notification.EXTRA_TEXT))
    // The notification's time is the end time and its chronometer counts down, so the shade shows
    // the time left.
    assertEquals(endsAt, n.`when`)
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
    // The progress bar starts at 0 out of 1000.
    assertEquals(1000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS))
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)

    // A given title replaces the built one, and fromServer switches the body text.
    call("showCountdown", mapOf("endsAtMs" to endsAt.toDouble(), "title" to "Wipe in 4", "fromServer" to true))
    n = countdown()
    assertEquals("Wipe in 4", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Countdown running on the server", n.extras.getString(Notification.EXTRA_TEXT))

    call("clearCountdown")
    assertTrue(Device.notifications.none { it.id == 2 })
  }

  /**
   * Fails unless exactly one notification with id 2 exists, and that it is on the nyx_countdown
   * channel.
   */
  private fun countdown(): Notification {
    val sbn = Device.notifications.single { it.id == 2 }
    assertEquals("nyx_countdown", sbn.notification.channelId)
    return sbn.notification
  }

  @Test
  fun updateWidgetsRendersTheSavedStateOrTheStoppedLook() {
    val manager = AppWidgetManager.getInstance(app)
    val widgets = shadowOf(manager)
    val status = widgets.createWidget(StatusWidgetProvider::class.java, R.layout.nyx_widget_status)
    val players = widgets.createWidget(PlayersWidgetProvider::class.java, R.layout.nyx_widget_players)
    // Blank both (re-inflated layouts), so what follows is what updateWidgets rendered.
    widgets.setAlwaysRecreateViewsDuringUpdate(true)
    manager.updateAppWidget(status, RemoteViews(app.packageName, R.layout.nyx_widget_status))
    manager.updateAppWidget(players, RemoteViews(app.packageName, R.layout.nyx_widget_players))
    // Both helpers read the views the widget shadow inflated for a widget id, so they show what
    // the last update rendered.
    fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
    fun shown(id: Int, view: Int) = widgets.getViewFor(id).findViewById<View>(view).visibility == View.VISIBLE

    // With no WidgetState saved, the widgets show the stopped look: the default server name, a
    // placeholder count, no fps text and the first player row hidden.
    call("updateWidgets")
    assertEquals(listOf("Server", "--", "not watching", ""),
      listOf(R.id.nyx_server, R.id.nyx_big, R.id.nyx_caption, R.id.nyx_fps).map { text(status, it) })
    assertEquals("Not watching. Open the app to start", text(players, R.id.nyx_footer))
    assertFalse(shown(players, R.id.nyx_p1))

    val top = listOf("ann" to 40, "bob" to 80)
    // The expected texts that follow show 24.4 rendered as 24 fps, and a footer of +10 more, which
    // is 12 less the two players listed in top.
    WidgetState("Alpha", WidgetState.UP, 3, 50, 24.4, 25.0, 0L, top, 12).save(app)
    call("updateWidgets")
    assertEquals(listOf("Alpha", "3/50", "players", "24 fps"),
      listOf(R.id.nyx_server, R.id.nyx_big, R.id.nyx_caption, R.id.nyx_fps).map { text(status, it) })
    assertEquals(listOf("Alpha", "12/50", "ann", "40 ms", "bob", "80 ms", "+10 more"),
      listOf(R.id.nyx_server, R.id.nyx_count, R.id.nyx_p1_name, R.id.nyx_p1_ping, R.id.nyx_p2_name,
        R.id.nyx_p2_ping, R.id.nyx_footer).map { text(players, it) })
    // Two entries in top fill two rows, and the third row stays hidden.
    assertEquals(listOf(true, true, false), listOf(R.id.nyx_p1, R.id.nyx_p2, R.id.nyx_p3).map { shown(players, it) })
  }

  /**
   * Robolectric's ShadowShortcutManager.disableShortcuts only moves a pinned shortcut to a private
   * list: it sets neither the disabled flag nor the message. This one also keeps what was asked.
   */
  @Implements(ShortcutManager::class)
  class RecordingShortcutManager : ShadowShortcutManager() {
    /**
     * Each call's ids and message, in the order the calls were made.
     */
    val disabled = ArrayList<Pair<List<String>, CharSequence?>>()

    @Implementation
    public override fun disableShortcuts(shortcutIds: List<String>, disabledMessage: CharSequence?) {
      // toList stores a new list, so the record does not depend on the list the caller passed.
      disabled += shortcutIds.toList() to disabledMessage
      // super still does Robolectric's own move of the pinned shortcut.
      super.disableShortcuts(shortcutIds, disabledMessage)
    }
  }

  /**
   * Native graphics mode gives the icon a bitmap with real drawn pixels that getPixel can read.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(shadows = [RecordingShortcutManager::class])
  fun setShortcutsPublishesTheFirstServersAndDisablesStalePinnedOnes() {
    val manager = app.getSystemService(ShortcutManager::class.java)
    val shadow = Shadow.extract<RecordingShortcutManager>(manager)
    // A limit of 3, so only the first three usable servers become dynamic shortcuts.
    shadow.setMaxShortcutCountPerActivity(3)
    // server:old carries the server: prefix and other does not; only server:old is expected to be
    // disabled.
    for (id in listOf("server:old", "other")) {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse("nyxcontrol://"))
      manager.requestPinShortcut(ShortcutInfo.Builder(app, id).setShortLabel(id).setIntent(intent).build(), null)
    }

    // Entries with an empty or missing id or with no label are skipped, which leaves a b, b, c and
    // d; the limit of 3 then drops d.
    call("setShortcuts", listOf(
      mapOf("id" to "a b", "label" to "[pve] alpha", "color" to "#336699"),
      mapOf("id" to "", "label" to "No id"),
      mapOf("id" to "x"),
      mapOf("label" to "Nameless"),
      mapOf("id" to "b", "label" to "Beta"),
      mapOf("id" to "c", "label" to "Gamma"),
      mapOf("id" to "d", "label" to "Delta"),
    ))

    val dynamic = manager.dynamicShortcuts.sortedBy { it.rank }
    assertEquals(listOf("server:a b", "server:b", "server:c"), dynamic.map { it.id })
    // Ranks follow list order from 0, and each id takes the server: prefix.
    assertEquals(listOf(0, 1, 2), dynamic.map { it.rank })
    assertEquals(listOf("[pve] alpha", "Beta", "Gamma"), dynamic.map { it.shortLabel.toString() })
    assertEquals("Open Beta", dynamic[1].longLabel.toString())
    val first = dynamic[0]
    // The id goes into the query URL-encoded, so the space in a b becomes %20.
    assertEquals(Uri.parse("nyxcontrol://?server=a%20b"), first.intent!!.data)
    assertEquals(app.packageName, first.intent!!.`package`)

    // The monogram: the server's colour, with the initial drawn in ink.
    val icon = first.icon!!
    assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, icon.type)
    val bitmap = icon.bitmap
    assertEquals(432, bitmap.width)
    // A corner pixel at (4, 4) is the entry's colour #336699, fully opaque.
    assertEquals(0xFF336699.toInt(), bitmap.getPixel(4, 4))
    val pixels = IntArray(432 * 432).also { bitmap.getPixels(it, 0, 432, 0, 0, 432, 432) }
    // More than 500 pixels in the ink colour show that the initial was actually drawn over the
    // background.
    assertTrue(pixels.count { it == 0xFF0B0B0F.toInt() } > 500)

    // Only server:old is disabled, with the removed-server message; other is left as it was.
    assertEquals(listOf(listOf("server:old") to "This server was removed from Nyx Control"),
      shadow.disabled.map { it.first to it.second.toString() })
  }
}
