// A plain stand-in for androidx.core's ShortcutManagerCompat, which is not on Maven Central: only
// the members this app calls, handing on to the platform's ShortcutManager.
package androidx.core.content.pm

import android.content.Context
import android.content.pm.ShortcutManager

object ShortcutManagerCompat {
  const val FLAG_MATCH_PINNED = ShortcutManager.FLAG_MATCH_PINNED

  private fun manager(context: Context) = context.getSystemService(ShortcutManager::class.java)

  fun getMaxShortcutCountPerActivity(context: Context): Int =
    manager(context)?.maxShortcutCountPerActivity ?: 5

  fun setDynamicShortcuts(context: Context, shortcuts: List<ShortcutInfoCompat>): Boolean =
    manager(context)?.setDynamicShortcuts(shortcuts.map { it.info }) ?: false

  fun getShortcuts(context: Context, matchFlags: Int): List<ShortcutInfoCompat> =
    manager(context)?.getShortcuts(matchFlags)?.map { ShortcutInfoCompat(it) } ?: emptyList()

  fun disableShortcuts(context: Context, shortcutIds: List<String>, disabledMessage: CharSequence?) {
    manager(context)?.disableShortcuts(shortcutIds, disabledMessage)
  }
}
