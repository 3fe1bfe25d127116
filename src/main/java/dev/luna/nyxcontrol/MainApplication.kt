package dev.luna.nyxcontrol

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

class MainApplication : Application(), ReactApplication {

  /**
   * The host is built on first access through reactHost, not when the application is constructed;
   * Kotlin's lazy is synchronized by default, so all threads share one host.
   */
  private val reactHostLazy: Lazy<ReactHost> =
      lazy {
        createReactHost(this)
      }

  private fun createReactHost(application: MainApplication): ReactHost {
    val applicationContext: Context = application.applicationContext
    val packages = PackageList(application).packages

    return ExpoReactHostFactory.getDefaultReactHost(
        applicationContext,
        packages,
    )
  }

  /**
   * Every call returns that same instance.
   */
  override val reactHost: ReactHost get() = reactHostLazy.value

  override fun onCreate() {
    super.onCreate()
    // Switch to the configured React Native release level, falling back to STABLE
    // when the name is not a known level.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }

    loadReactNative(this)

    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
