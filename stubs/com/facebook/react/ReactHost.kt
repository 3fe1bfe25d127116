// A plain stand-in for React Native, which can't run here; it holds only the members this app calls,
// plus a small "JavaScript side" (call a module function, listen to a module event) for tests and
// the example.
package com.facebook.react

import android.app.Activity

/**
 * Runs the app's native modules. In the stand-in there is no JavaScript: callers play its part
 * through [callFunction] and [addListener], handing JS-shaped values (numbers as Double, objects
 * as Map<String, Any?>, arrays as List<Any?>, strings, booleans, null).
 */
interface ReactHost {
  /** Creates the app's modules and runs their OnCreate; does nothing when already started. */
  fun start()

  /** Runs every module's OnDestroy and drops the modules; [start] creates them again. */
  fun destroy()

  /** Makes [activity] the modules' current activity (it was created or resumed). */
  fun onHostResume(activity: Activity)

  /** Clears the current activity when it is [activity]. */
  fun onHostDestroy(activity: Activity)

  /** Whether JavaScript consumed a back press; with no JavaScript, never. */
  fun onBackPressed(): Boolean

  /** The names of the started modules, in creation order. */
  val moduleNames: List<String>

  /**
   * Calls [function] of [module] with JS-shaped [args], converted to the declared parameter types,
   * and returns its result (for the Promise form, what the promise resolved with; Unit gives null).
   * Throws expo.modules.kotlin.exception.CodedException for a reject or a failure; other exceptions
   * arrive wrapped with code "ERR_UNEXPECTED".
   */
  fun callFunction(module: String, function: String, vararg args: Any?): Any?

  /** Listens to [event] of [module]; the module's first listener starts its observing. */
  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit)

  /** Stops [listener]; removing the module's last listener stops its observing. */
  fun removeListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit)
}
