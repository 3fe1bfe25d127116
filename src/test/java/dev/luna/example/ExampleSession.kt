package dev.luna.example

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent

import dev.luna.Device

import expo.modules.kotlin.exception.CodedException

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: the app under Robolectric, with this class doing the JavaScript side's part.
 * It reads one call a line from standard input, `Module.function(<JSON array of arguments>)`, or
 * `tap <notification id> [<action title>]`, prints results, module events and the notifications
 * the app posts, and keeps the main looper's clock moving with the wall clock. It ends at end of
 * input. Run by [main]; surefire leaves it out (its name is not a test's).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleSession {
  private val shown = HashMap<Int, String>()

  @Test
  fun run() {
    val host = Device.launch()
    println("app started; modules: ${host.moduleNames.joinToString(", ")}")
    for ((module, event) in listOf("NyxWatch" to "onStateChange", "AppUpdate" to "onProgress", "AppUpdate" to "onInstallResult")) {
      host.addListener(module, event) { println("event $module.$event ${JSONObject.wrap(it)}") }
    }
    val lines = LinkedBlockingQueue<String>()
    Thread {
      generateSequence(::readLine).forEach { lines.put(it) }
      lines.put(END)
    }.apply { isDaemon = true }.start()

    val call = Regex("""^(\w+)\.(\w+)\((.*)\)$""")
    var last = System.currentTimeMillis()
    while (true) {
      val line = lines.poll(50, TimeUnit.MILLISECONDS)
      val now = System.currentTimeMillis()
      Device.pump(now - last)
      last = now
      printNotifications()
      if (line == null) continue
      if (line === END) break
      val text = line.trim()
      val match = call.find(text)
      try {
        when {
          text.isEmpty() -> {}
          text.startsWith("tap ") -> tap(text.removePrefix("tap ").trim())
          match != null -> {
            val (module, function, args) = match.destructured
            val values = JSONArray(args.ifBlank { "[]" }).let { a -> (0 until a.length()).map { js(a.get(it)) } }
            println("=> ${JSONObject.wrap(host.callFunction(module, function, *values.toTypedArray()))}")
          }
          else -> println("error: write Module.function([arguments]) or tap <id> [<action>]")
        }
      } catch (e: CodedException) {
        println("error ${e.code}: ${e.message}")
      } catch (e: Exception) {
        println("error: ${e.message}")
      }
      Device.pump()
      printNotifications()
    }
    Device.reset()
  }

  /** JSON as JavaScript hands it over: numbers as Double, objects as Map, arrays as List. */
  private fun js(v: Any?): Any? = when (v) {
    JSONObject.NULL, null -> null
    is Number -> v.toDouble()
    is JSONObject -> v.keys().asSequence().associateWith { js(v.get(it)) }
    is JSONArray -> (0 until v.length()).map { js(v.get(it)) }
    else -> v
  }

  private fun tap(args: String) {
    val id = args.substringBefore(' ').toInt()
    val action = args.substringAfter(' ', "").trim()
    val n = Device.notifications.firstOrNull { it.id == id }?.notification ?: return println("error: no notification $id")
    val intent: PendingIntent? =
      if (action.isEmpty()) n.contentIntent else n.actions?.firstOrNull { it.title.toString() == action }?.actionIntent
    (intent ?: return println("error: notification $id has no \"$action\"")).send()
    // The system removes an auto-cancel notification when its body is tapped.
    if ((n.flags and Notification.FLAG_AUTO_CANCEL) != 0 && action.isEmpty()) {
      Device.app.getSystemService(NotificationManager::class.java).cancel(id)
    }
    Device.pump()
    shadowOf(Device.app).nextStartedActivity?.let { println("opened ${it.dataString ?: it.action}") }
  }

  private fun printNotifications() {
    val now = Device.notifications.associate { sbn ->
      val n = sbn.notification
      val e = n.extras
      val actions = n.actions?.joinToString(" | ") { it.title } ?: ""
      sbn.id to "${n.channelId}: ${e.getCharSequence(Notification.EXTRA_TITLE)} — ${e.getCharSequence(Notification.EXTRA_TEXT)}" +
        if (actions.isEmpty()) "" else " [$actions]"
    }
    for ((id, desc) in now) if (shown[id] != desc) println("notification $id $desc")
    for (id in shown.keys - now.keys) println("notification $id removed")
    shown.clear()
    shown.putAll(now)
  }

  companion object {
    private const val END = "\u0000end"

    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(ExampleSession::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      System.exit(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
