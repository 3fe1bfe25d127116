package dev.luna.nyxcontrol

import android.os.Build

import com.facebook.react.ReactApplication

import expo.modules.kotlin.exception.CodedException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app starts, the host creates both modules, and back moves the task back up to Android 11. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  @Test
  fun appStartsWithBothModulesAndBackMovesTheTaskBackUpToAndroid11() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost
    assertEquals(listOf("NyxWatch", "AppUpdate"), host.moduleNames)
    // No install request was saved, so JavaScript gets 0.
    assertEquals(0.0, host.callFunction("AppUpdate", "takeInstallRequest"))

    // Only SDK 35 runs here, so Android 11 is played by setting SDK_INT for this one press.
    val sdk = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)

    // On Android 12 and later back falls through to the default handling, which finishes.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun aFailingCallReachesTheCallerAsItsCodedException() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as ReactApplication).reactHost
    val e = assertThrows(CodedException::class.java) {
      host.callFunction("NyxWatch", "showCountdown", mapOf("kind" to "wipe"))
    }
    assertEquals("E_BAD_ARGS", e.code)
  }
}
