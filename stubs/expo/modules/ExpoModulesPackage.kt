// A plain stand-in for Expo modules core, which can't run here; it holds only the members this app calls.
package expo.modules

import com.facebook.react.ReactPackage

import expo.modules.kotlin.modules.Module

/** Expo's package: the app's Expo modules, from the app's autolinking list [ExpoModulesPackageList]. */
class ExpoModulesPackage : ReactPackage {
  val moduleClasses: List<Class<out Module>>
    get() = ExpoModulesPackageList.getModulesList()
}
