package dev.luna.appupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

/** Fires once after the OS replaces this package — meaning the update was installed. The freshly-loaded
 *  process re-reads the version and records it together with the release notes. */
class PackageReplacedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val prefs = UpdatePrefs.of(context)
        // Notes are kept only when the stashed code equals the installed one. Otherwise they
        // belonged to a different build and "" is recorded.
        val notes = if (prefs.getLong(UpdatePrefs.PENDING_CODE, -1) == UpdatePrefs.codeOf(info))
            prefs.getString(UpdatePrefs.PENDING_NOTES, "") else ""
        // commit() (synchronous) so the state is written before returning.
        prefs.edit()
            .putString(UpdatePrefs.UPDATED_TO, info.versionName ?: "")
            .putString(UpdatePrefs.UPDATED_NOTES, notes ?: "")
            // The install landed; clear the pending stash.
            .remove(UpdatePrefs.PENDING_CODE)
            .remove(UpdatePrefs.PENDING_NOTES)
            .remove(UpdatePrefs.WANT_CODE)
            .commit()
        // Removes files kept under the cache "updates" directory once the install is done.
        File(context.cacheDir, "updates").deleteRecursively()
    }
}
