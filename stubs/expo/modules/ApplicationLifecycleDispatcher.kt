// A plain stand-in for Expo modules core, which can't run here; it holds only the members this app calls.
package expo.modules

import android.app.Application
import android.content.res.Configuration

/**
 * Hands application events to Expo packages' lifecycle listeners. The app's modules register none,
 * so the stand-in has nothing to hand them to.
 */
object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
