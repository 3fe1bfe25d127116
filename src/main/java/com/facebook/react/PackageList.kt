package com.facebook.react

import android.app.Application

import expo.modules.ExpoModulesPackage

/**
 * The app's React Native packages, as React Native's autolinking generates them into an app. The
 * app links no React Native library of its own; Expo's package brings the Expo modules.
 */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage())
}
