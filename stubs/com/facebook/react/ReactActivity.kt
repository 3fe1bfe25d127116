// A plain stand-in for React Native, which can't run here; it holds only the members this app calls.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

/** An activity that runs the app's React host through a [ReactActivityDelegate]. */
open class ReactActivity : Activity() {

  private var delegate: ReactActivityDelegate? = null

  /** The name of the main component registered from JavaScript. */
  protected open fun getMainComponentName(): String? = null

  /** The delegate that runs this activity; built once in [onCreate]. */
  protected open fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegate(this, getMainComponentName())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate = createReactActivityDelegate().also { it.onCreate(savedInstanceState) }
  }

  override fun onResume() {
    super.onResume()
    delegate?.onResume()
  }

  override fun onDestroy() {
    delegate?.onDestroy()
    super.onDestroy()
  }

  /** Back goes to the delegate first; when it is not consumed, [invokeDefaultOnBackPressed] runs. */
  @Deprecated("Deprecated in Android")
  override fun onBackPressed() {
    if (delegate?.onBackPressed() != true) invokeDefaultOnBackPressed()
  }

  /** The platform's default back handling. */
  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
