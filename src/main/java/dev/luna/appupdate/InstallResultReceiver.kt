/*
 * Turns PackageInstaller status broadcasts into either a launched confirmation screen or a status
 * map for the companion's listener. A pending-user-action status stores the system confirmation
 * intent in companion state and starts it at once, and showPendingConfirm can relaunch it later. A
 * success or failure status clears that stored intent.
 */
package dev.luna.appupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/** Receives PackageInstaller status updates. Holds a confirmation [Intent] when the user must approve an
 *  install, and forwards the result to [listener]. */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it reaches the failed branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // Show the system confirmation.
                if (confirm != null) {
                    // NEW_TASK is needed because the activity is started from a receiver context,
                    // not an activity.
                    pendingConfirm = confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    showPendingConfirm(context)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                pendingConfirm = null
                listener?.invoke(mapOf("status" to "success", "message" to null))
            }
            else -> {
                pendingConfirm = null
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // Only a user abort maps to cancelled; every other non-success, non-pending status
                // is reported as failed.
                val name = if (status == PackageInstaller.STATUS_FAILURE_ABORTED) "cancelled" else "failed"
                listener?.invoke(mapOf("status" to name, "message" to message))
            }
        }
    }

    companion object {
        @Volatile var listener: ((Map<String, String?>) -> Unit)? = null
        @Volatile private var pendingConfirm: Intent? = null

        /** Launch the held install-confirmation activity, if any. Returns true if one was pending and launched. */
        fun showPendingConfirm(context: Context): Boolean {
            val intent = pendingConfirm ?: return false
            // Launch errors are caught and reported as false, and the intent stays stored.
            return runCatching { context.startActivity(intent) }.isSuccess
        }
    }
}
