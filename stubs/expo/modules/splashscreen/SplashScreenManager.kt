// A plain stand-in for expo-splash-screen, which can't run here; it holds only the members this app calls.
package expo.modules.splashscreen

import android.app.Activity

/** Keeps the splash screen up until JavaScript hides it. */
object SplashScreenManager {
  /** Registers [activity] for a splash screen; the stand-in shows none. */
  @JvmStatic
  fun registerOnActivity(activity: Activity) {}
}
