// A plain stand-in for React Native, which can't run here; it holds only the members this app calls.
package com.facebook.react

import android.os.Bundle
import android.widget.FrameLayout

/** Runs [activity] on the application's React host and shows its root view. */
open class ReactActivityDelegate(
    protected val activity: ReactActivity,
    val mainComponentName: String?,
) {
  /** The application's host. */
  protected val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  /** Starts the host, hands it the activity and shows a plain root view. */
  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start()
    reactHost.onHostResume(activity)
    activity.setContentView(FrameLayout(activity))
  }

  open fun onResume() {
    reactHost.onHostResume(activity)
  }

  open fun onDestroy() {
    reactHost.onHostDestroy(activity)
  }

  /** Returns true when the back press was consumed. */
  open fun onBackPressed(): Boolean = reactHost.onBackPressed()
}
