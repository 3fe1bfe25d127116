/*
 * Exercises AppUpdate's device queries, install flow and package-replaced report through the React
 * host, with the good archive copied to where a download would leave it. installStarted commits an
 * install session and returns its id. answer then plays the system installer by sending that
 * session's status PendingIntent with a chosen status, and the module's onInstallResult events
 * collect in results. Device.pump runs the main looper, and with the module instrumented it also
 * advances the module's clock, so broadcasts and timed state settle before the assertions.
 * tearDown resets the device after each test.
 */
package dev.luna.appupdate

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings

import java.io.File

import com.facebook.react.ReactHost

import dev.luna.Device

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * AppUpdate's device checks, install, install results and the package replaced report, as
 * JavaScript calls them. AppUpdateModule is instrumented so its clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
  shadows = [ArchiveShadows.NoIncFs::class, ArchiveShadows.MappedFileSource::class, ArchiveShadows.RealSigningInfo::class],
  instrumentedPackages = ["dev.luna.appupdate.AppUpdateModule"],
)
class AppUpdateInstallTest {
  private val host: ReactHost = Device.launch().also { TestApks.signInstalledApp(Device.app) }
  private val app get() = Device.app
  /**
   * Copied when the test instance is built, before any call; its parent directory is the one the
   * package-replaced test expects to be deleted.
   */
  private val update = File(app.cacheDir, "updates/update-${TestApks.VERSION}.apk")
    .also { TestApks.good.copyTo(it) } // as a download leaves it
  /**
   * Filled by the onInstallResult listener that installStarted adds, and cleared there after the
   * first, simulated result.
   */
  private val results = ArrayList<Map<String, Any?>?>()

  @After
  fun tearDown() = Device.reset()

  private fun call(function: String, vararg args: Any?) = host.callFunction("AppUpdate", function, *args)

  /**
   * Path, version and notes are sent; the notes come back later through takeJustUpdated.
   */
  private fun install(notes: String = "") = call("install", update.path, TestApks.VERSION.toDouble(), notes)

  /**
   * Controls what both canInstall and install see as the unknown-sources permission.
   */
  private fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

  /** Installs with the permission; returns the committed session's id. */
  private fun installStarted(notes: String = ""): Int {
    allowInstalls(true)
    host.addListener("AppUpdate", "onInstallResult") { results += it }
    assertEquals("started", install(notes))
    Device.pump()
    // Robolectric's commit finishes the session at once and calls its status receiver with no
    // status, which the receiver reports as "failed"; the tests below play the real installer.
    assertEquals(listOf(mapOf("status" to "failed", "message" to null)), results)
    results.clear()
    // single() also fails the test unless exactly one session was created.
    return app.packageManager.packageInstaller.allSessions.single().sessionId
  }

  /** The system installer's answer: the session's status PendingIntent, filled in. */
  private fun answer(session: Int, status: Int, extras: Intent.() -> Unit = {}) {
    val receiver = Intent(app, InstallResultReceiver::class.java).setPackage(app.packageName)
    // Looks up, without creating, the broadcast PendingIntent whose request code is the session id
    // and whose intent targets InstallResultReceiver; the !! below fails the test if the module
    // made none.
    val pending = PendingIntent.getBroadcast(app, session, receiver, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
    // Because the PendingIntent is mutable, the blank intent's extras are filled in, so the
    // receiver sees EXTRA_STATUS and any extras the caller added.
    pending!!.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
    Device.pump()
  }

  @Test
  fun reportsTheNetworkAndTheInstallPermission() {
    val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    assertEquals(false, call("isUnmetered")) // Robolectric's default network is mobile
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
      ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    assertEquals(true, call("isUnmetered"))
    // With no active network the answer is false rather than an error.
    connectivity.setActiveNetworkInfo(null)
    assertEquals(false, call("isUnmetered"))

    allowInstalls(false)
    assertEquals(false, call("canInstall"))
    allowInstalls(true)
    assertEquals(true, call("canInstall"))
  }

  @Test
  fun withoutThePermissionOpensSettingsAndKeepsTheRequestOnce() {
    allowInstalls(false)
    assertEquals("needs_permission", install())
    val settings = shadowOf(app).nextStartedActivity
    // Settings opens on this package's own unknown-sources page.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${app.packageName}", settings.action to settings.dataString)
    // The saved request gives the version once; a second take gives 0.
    assertEquals(2.0, call("takeInstallRequest"))
    assertEquals(0.0, call("takeInstallRequest"))

    assertEquals("needs_permission", install())
    // After 16 minutes the kept request is no longer handed over, so it lapses within that time;
    // pump can advance it only because the module's clock is Robolectric's.
    Device.pump(16 * 60_000L) // back from settings after 16 minutes
    assertEquals(0.0, call("takeInstallRequest"))
  }

  @Test
  fun withThePermissionCommitsASessionAndReportsTheInstallerResults() {
    val session = installStarted()
    answer(session, PackageInstaller.STATUS_SUCCESS)
    // The same session can be answered several times; each answer adds one result, with the
    // installer's message passed through.
    answer(session, PackageInstaller.STATUS_FAILURE_CONFLICT) {
      putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")
    }
    answer(session, PackageInstaller.STATUS_FAILURE_ABORTED)
    assertEquals(listOf(
      mapOf("status" to "success", "message" to null),
      mapOf("status" to "failed", "message" to "INSTALL_FAILED_UPDATE_INCOMPATIBLE"),
      mapOf("status" to "cancelled", "message" to null),
    ), results)
  }

  @Test
  fun pendingUserActionStartsTheConfirmationAndShowConfirmStartsItAgain() {
    val session = installStarted()
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
    // A pending user action carries the confirmation intent in EXTRA_INTENT; the module starts it
    // and reports no result.
    answer(session, PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
    assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    // While the confirmation is pending, showConfirm starts it again and returns true.
    assertEquals(true, call("showConfirm"))
    assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    assertEquals(emptyList<Any>(), results)

    answer(session, PackageInstaller.STATUS_SUCCESS)
    // After success there is nothing left to confirm, so showConfirm returns false.
    assertEquals(false, call("showConfirm"))
  }

  @Test
  fun packageReplacedReportsTheUpdateOnceAndRemovesTheFiles() {
    installStarted(notes = "Faster alerts")
    TestApks.replaceInstalled(app, TestApks.VERSION.toLong(), "2.0.0") // the OS replaced the package
    // MY_PACKAGE_REPLACED is sent by hand, since Robolectric's package manager sends nothing when
    // the package info changes.
    app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    Device.pump()
    // The report pairs the new versionName with the notes given at install; a second take gives
    // null, and the updates directory is gone.
    assertEquals(mapOf("versionName" to "2.0.0", "notes" to "Faster alerts"), call("takeJustUpdated"))
    assertNull(call("takeJustUpdated"))
    assertFalse(update.parentFile!!.exists())
  }
}
