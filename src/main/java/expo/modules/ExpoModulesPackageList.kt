package expo.modules

import dev.luna.appupdate.AppUpdateModule
import dev.luna.nyxwatch.NyxWatchModule

import expo.modules.kotlin.modules.Module

/** The app's Expo modules, as Expo's autolinking generates them into an app. */
object ExpoModulesPackageList {
  @JvmStatic
  fun getModulesList(): List<Class<out Module>> =
      listOf(NyxWatchModule::class.java, AppUpdateModule::class.java)
}
