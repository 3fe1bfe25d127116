// A plain stand-in for React Native, which can't run here; it holds only the members this app calls.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/** The default delegate for [mainComponentName], with Fabric on or off as [fabricEnabled] says. */
open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String?,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
