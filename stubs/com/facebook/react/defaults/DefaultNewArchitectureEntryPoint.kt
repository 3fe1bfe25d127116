// A plain stand-in for React Native, which can't run here; it holds only the members this app calls.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

/** The new-architecture settings of the app. */
object DefaultNewArchitectureEntryPoint {
  /** Whether Fabric (the new renderer) is on; always on in the stand-in. */
  val fabricEnabled: Boolean = true

  /** The release level the app switched to; STABLE until set. */
  @Volatile var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
