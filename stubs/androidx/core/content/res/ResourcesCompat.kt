// A plain stand-in for androidx.core's ResourcesCompat, which is not on Maven Central: only the
// members this app calls, handing on to the platform's Resources.getFont.
package androidx.core.content.res

import android.content.Context
import android.graphics.Typeface

object ResourcesCompat {
  @JvmStatic
  fun getFont(context: Context, id: Int): Typeface? = context.resources.getFont(id)
}
