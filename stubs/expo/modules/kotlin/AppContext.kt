// A plain stand-in for Expo modules core, which can't run here; it holds only the members this app calls.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

import expo.modules.interfaces.permissions.Permissions

/** What the host gives its modules: the context, the permissions manager and the current activity. */
class AppContext internal constructor(reactContext: Context) {
  /** The application context; null once the host is destroyed. */
  @Volatile var reactContext: Context? = reactContext
    internal set

  /** Answers permission requests from the app's current permission state. */
  val permissions: Permissions? = Permissions.systemManager(reactContext)

  /** The activity the host runs in, while one is created. */
  @Volatile var currentActivity: Activity? = null
    internal set
}
