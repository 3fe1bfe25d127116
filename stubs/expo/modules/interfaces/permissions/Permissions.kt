// A plain stand-in for Expo modules core (expo-modules-core's permissions interface), which can't run
// here; it holds only the members this app calls.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager

import expo.modules.kotlin.Promise

/** A permissions manager. */
interface Permissions {
  /** Asks for [permissions] and hands [onResult] whether each one is granted. */
  fun askForPermissions(onResult: (Map<String, Boolean>) -> Unit, vararg permissions: String)

  companion object {
    /**
     * Asks [manager] for [permissions] and resolves [promise] with
     * {status: "granted"|"denied", granted, canAskAgain, expires: "never"}; rejects with
     * E_NO_PERMISSIONS when there is no manager.
     */
    @JvmStatic
    fun askForPermissionsWithPermissionsManager(
        manager: Permissions?,
        promise: Promise,
        vararg permissions: String,
    ) {
      if (manager == null) {
        promise.reject("E_NO_PERMISSIONS", "Permissions module is null", null)
        return
      }
      manager.askForPermissions({ results ->
        val granted = results.values.all { it }
        promise.resolve(
            mapOf(
                "status" to if (granted) "granted" else "denied",
                "granted" to granted,
                // The stand-in shows no prompt, so the user never chose "don't ask again".
                "canAskAgain" to true,
                "expires" to "never",
            ))
      }, *permissions)
    }

    /** The stand-in's manager: the system's answer, from [context]'s current permission state. */
    internal fun systemManager(context: Context): Permissions =
        object : Permissions {
          override fun askForPermissions(
              onResult: (Map<String, Boolean>) -> Unit,
              vararg permissions: String,
          ) {
            onResult(
                permissions.associateWith {
                  context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
                })
          }
        }
  }
}
