// A plain stand-in for androidx.core's IconCompat, which is not on Maven Central: only the members
// this app calls, handing on to the platform's Icon.
package androidx.core.graphics.drawable

import android.graphics.Bitmap
import android.graphics.drawable.Icon

class IconCompat private constructor(internal val icon: Icon) {
  companion object {
    @JvmStatic
    fun createWithAdaptiveBitmap(bits: Bitmap) = IconCompat(Icon.createWithAdaptiveBitmap(bits))
  }
}
