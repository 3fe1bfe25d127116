package dev.luna

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import android.service.notification.StatusBarNotification

import java.time.Duration

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

import dev.luna.nyxcontrol.MainActivity

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the part of Android that Robolectric leaves to the caller: it creates, starts and destroys
 * the services the app asks for, and moves the main looper (where the app's callbacks run).
 */
object Device {
  private val services = LinkedHashMap<String, ServiceController<out Service>>()
  private var startId = 0

  val app: Application get() = RuntimeEnvironment.getApplication()

  /** Opens the app as the launcher would; its activity starts the host that JavaScript talks to. */
  fun launch(): ReactHost {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    return (app as ReactApplication).reactHost
  }

  /** Runs what is due on the main looper, [ms] of looper time from now, and the service requests. */
  fun pump(ms: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    if (ms > 0) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
    val shadowApp = shadowOf(app)
    while (true) {
      val start = shadowApp.nextStartedService
      if (start != null) {
        val name = start.component!!.className
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) {
          Robolectric.buildService(Class.forName(name) as Class<Service>, start).create()
        }
        controller.withIntent(start).startCommand(0, ++startId)
        looper.idle()
        continue
      }
      val stop = shadowApp.nextStoppedService
      if (stop != null) {
        services.remove(stop.component!!.className)?.destroy()
        continue
      }
      val selfStopped = services.entries.firstOrNull { shadowOf(it.value.get()).isStoppedBySelf } ?: break
      services.remove(selfStopped.key)
      selfStopped.value.destroy()
    }
    looper.idle()
  }

  /** Pumps until [done] holds, with the wall clock, for at most [timeoutMs]. */
  fun await(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
      pump()
      if (done()) return true
      Thread.sleep(10)
    }
    pump()
    return done()
  }

  fun running(cls: Class<out Service>): Boolean = services.containsKey(cls.name)

  val notifications: List<StatusBarNotification>
    get() = app.getSystemService(NotificationManager::class.java).activeNotifications.toList()

  /** Destroys what is still running; call it after each test, as each test gets a fresh app. */
  fun reset() {
    services.values.forEach { it.destroy() }
    services.clear()
    shadowOf(Looper.getMainLooper()).idle()
  }
}
