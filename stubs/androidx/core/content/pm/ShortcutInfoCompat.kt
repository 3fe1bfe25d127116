// A plain stand-in for androidx.core's ShortcutInfoCompat, which is not on Maven Central: only the
// members this app calls, handing on to the platform's ShortcutInfo.
package androidx.core.content.pm

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import androidx.core.graphics.drawable.IconCompat

class ShortcutInfoCompat internal constructor(internal val info: ShortcutInfo) {
  val id: String get() = info.id

  class Builder(context: Context, id: String) {
    private val builder = ShortcutInfo.Builder(context, id)

    fun setShortLabel(label: CharSequence) = apply { builder.setShortLabel(label) }
    fun setLongLabel(label: CharSequence) = apply { builder.setLongLabel(label) }
    fun setIcon(icon: IconCompat) = apply { builder.setIcon(icon.icon) }
    fun setIntent(intent: Intent) = apply { builder.setIntent(intent) }
    fun setRank(rank: Int) = apply { builder.setRank(rank) }
    fun build() = ShortcutInfoCompat(builder.build())
  }
}
