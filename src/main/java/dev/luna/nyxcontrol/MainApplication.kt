package dev.luna.nyxcontrol

import G7.a_2
import G7.h_2

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import com.facebook.react.H_2
import com.facebook.react.g_2
import com.facebook.react.s_2
import com.facebook.react.v_2

import p5.d_2

class MainApplication : Application(), s_2 {

  /**
   * The host is built on first access through b(), not when the application is constructed;
   * Kotlin's lazy is synchronized by default, so all threads share one host.
   */
  private val reactHostLazy: Lazy<v_2> =
      lazy {
        createReactHost(this)
      }

  private fun createReactHost(application: MainApplication): v_2 {
    val applicationContext: Context = application.applicationContext
    val packages = g_2(application).a()

    return h_2.b(
        applicationContext,
        packages,
    )
  }

  /**
   * Every call returns that same instance.
   */
  override fun b(): v_2 = reactHostLazy.value

  override fun onCreate() {
    super.onCreate()
    // Switch to the configured React Native release level, falling back to STABLE
    // when the name is not a known level.
    com.facebook.react.defaults.a_2.e(
        try {
          d_2.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          d_2.STABLE
        })

    H_2.a(this)

    a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }
}
