package dev.luna.nyxcontrol

import expo.modules.ReactActivityDelegateWrapper

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

    // Up to Android 11, back moves the task to the back; it falls through to the default
    // handling only when that fails.
    override fun invokeDefaultOnBackPressed() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // moveTaskToBack(false) moves the task only when this activity is its root and returns
            // false otherwise; only then does the default back handling run.
            if (!moveTaskToBack(/* nonRoot= */ false)) super.invokeDefaultOnBackPressed()
        } else {
            super.invokeDefaultOnBackPressed()
        }
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    protected override fun getMainComponentName(): String = "main"

    /**
     * Returns the activity delegate: the default delegate for the main component, wrapped, with
     * Fabric enabled as the new-architecture entry point reports.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
      return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this, getMainComponentName(), DefaultNewArchitectureEntryPoint.fabricEnabled) {})
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreenManager.registerOnActivity(this)
        // Null is passed instead of savedInstanceState, so nothing saved is restored when the
        // activity is recreated.
        super.onCreate(null)
        // Keep the app's screen out of the Recents screenshot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false)
        }
    }
}
