package dev.luna.nyxcontrol

import G7.o_2

import android.os.Build
import android.os.Bundle

import com.facebook.react.n_2
import com.facebook.react.q_2

import d9.d_2

class MainActivity : n_2() {

    // Up to Android 11, back moves the task to the back; it falls through to the default
    // handling only when that fails.
    override fun d() {
        if (Build.VERSION.SDK_INT <= 30) {
            // moveTaskToBack(false) moves the task only when this activity is its root and returns
            // false otherwise; only then does the default back handling run.
            if (!moveTaskToBack(/* nonRoot= */ false)) super.d()
        } else {
            super.d()
        }
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    protected fun getMainComponentName(): String = "main"

    /**
     * Returns the activity delegate: the default delegate for the main component, wrapped, with
     * Fabric enabled as the new-architecture entry point reports.
     */
    override fun l0(): q_2 {
      return o_2(
          this,
          true,
          object : com.facebook.react.defaults.b_2(
              this, getMainComponentName(), com.facebook.react.defaults.a_2.a()) {})
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        d_2.k(this)
        // Null is passed instead of savedInstanceState, so nothing saved is restored when the
        // activity is recreated.
        super.onCreate(null)
        // Keep the app's screen out of the Recents screenshot.
        if (Build.VERSION.SDK_INT >= 33) {
            setRecentsScreenshotEnabled(false)
        }
    }
}
