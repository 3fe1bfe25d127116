// A plain stand-in for React Native, which can't run here; it holds only the members this app calls.
package com.facebook.react

import android.content.Context

/** React Native's start-up entry point. */
object ReactNativeApplicationEntryPoint {
  /** Loads React Native's native libraries; the stand-in has none, so there is nothing to load. */
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
