package dev.luna.appupdate

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build

/** Shared SharedPreferences for pending/just-updated state. */
object UpdatePrefs {
    /**
     * Compared with codeOf() of the installed package once it has been replaced.
     */
    const val PENDING_CODE = "pendingCode"     // long: versionCode we're installing
    const val PENDING_NOTES = "pendingNotes"   // persisted release notes for PENDING_CODE
    const val UPDATED_TO = "updatedTo"         // String: versionName once an install completed
    const val UPDATED_NOTES = "updatedNotes"   // persisted release notes shown post-install
    const val WANT_CODE = "wantInstallCode"  // cleared once the install has landed
    const val WANT_AT = "wantInstallAt"

    fun of(context: Context): SharedPreferences =
        context.getSharedPreferences("dev.luna.appupdate", Context.MODE_PRIVATE)

    /**
     * From API 28 this is the full long code. Before that, only the int versionCode is available,
     * widened to Long.
     */
    fun codeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
}
