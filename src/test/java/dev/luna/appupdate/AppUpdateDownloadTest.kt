/*
 * Drives AppUpdate's download and downloaded functions through the React host against an
 * UpdateServer that serves the fixture APKs over HTTPS. Each test then inspects the cache's
 * updates directory and the server's request log. Every test starts from a launched app whose
 * installed package carries the app key, so an archive signed with another key can be told apart.
 * Outcomes are judged by the returned path, the stored bytes, progress events, CodedException
 * codes and how many requests reached the server. tearDown resets the device and closes the server
 * after each test.
 */
package dev.luna.appupdate

import java.io.File

import com.facebook.react.ReactHost

import dev.luna.Device

import expo.modules.kotlin.exception.CodedException

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AppUpdate's download as JavaScript calls it, from a local HTTPS server serving real APKs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ArchiveShadows.NoIncFs::class, ArchiveShadows.MappedFileSource::class, ArchiveShadows.RealSigningInfo::class])
class AppUpdateDownloadTest {
  /**
   * A fresh server for each test instance, mapping request paths to fixture archives; only these
   * four paths answer, any other gets 404.
   */
  private val server = UpdateServer(mapOf(
    "/app.apk" to TestApks.good,
    "/other-package.apk" to TestApks.otherPackage,
    "/other-version.apk" to TestApks.otherVersion,
    "/other-key.apk" to TestApks.otherKeyApk,
  ))
  /**
   * The app is launched first and then given the app key's certificate, which the downloaded
   * archive's signature is compared against.
   */
  private val host: ReactHost = Device.launch().also { TestApks.signInstalledApp(Device.app) }
  private val updates get() = File(Device.app.cacheDir, "updates")
  /**
   * A getter, so it follows the current Device.app; for VERSION 2 this is update-2.apk, and the
   * resume test's .part file is this name plus a suffix.
   */
  private val stored get() = File(updates, "update-${TestApks.VERSION}.apk")

  @After
  fun tearDown() {
    Device.reset()
    server.close()
  }

  /**
   * The defaults describe a correct download of the good archive: its real SHA-256 and byte
   * length, with numbers passed as Doubles the way JavaScript numbers arrive.
   */
  private fun download(path: String = "/app.apk", apk: File = TestApks.good, sha256: String = TestApks.sha256(apk)) =
    host.callFunction("AppUpdate", "download", server.url(path), sha256, apk.length().toDouble(), TestApks.VERSION.toDouble())

  private fun failure(block: () -> Any?) = assertThrows(CodedException::class.java) { block() }

  @Test
  fun refusesPlainHttpAndABadHashBeforeAnyTransfer() {
    // Same host and port with only the scheme changed, so the refusal rests on the scheme alone.
    val http = server.url("/app.apk").replace("https://", "http://")
    assertEquals("E_HTTP", failure {
      host.callFunction("AppUpdate", "download", http, TestApks.sha256(TestApks.good), 1000.0, 2.0)
    }.code)
    // The right digest in uppercase hex is still refused, so the hash must be lowercase.
    assertEquals("E_HASH", failure { download(sha256 = TestApks.sha256(TestApks.good).uppercase()) }.code)
    assertEquals("E_HASH", failure { download(sha256 = "not-a-hash") }.code)
    // No request reached the server, so both checks run before any connection is opened.
    assertEquals(0, server.requestCount)
  }

  @Test
  fun storesAGoodFileWithProgressAndDoesNotFetchItAgain() {
    val progress = ArrayList<Map<String, Any?>?>()
    host.addListener("AppUpdate", "onProgress") { progress += it }
    val size = TestApks.good.length().toDouble()

    assertEquals(stored.path, download())
    assertArrayEquals(TestApks.good.readBytes(), stored.readBytes())
    val received = progress.map { it!!["received"] as Double }
    // More than two events, because the 300 kB payload takes many reads; every event's total
    // equals the file size.
    assertTrue(progress.size > 2 && progress.all { it!!["total"] == size })
    // Sorting leaves the list unchanged only if received never goes down.
    assertEquals(received.sorted(), received)
    assertEquals(size, received.last(), 0.0)

    assertEquals(stored.path, download())
    assertEquals(stored.path, host.callFunction("AppUpdate", "downloaded", 2.0, TestApks.sha256(TestApks.good)))
    // A hash that does not match the stored file gives null rather than an error.
    assertNull(host.callFunction("AppUpdate", "downloaded", 2.0, TestApks.sha256(TestApks.otherKeyApk)))
    // One request in total: the second download and both downloaded checks were answered from the
    // stored file.
    assertEquals(1, server.requestCount)
  }

  @Test
  fun resumesACutTransferWithRangeOrStartsOverWhenRangeIsIgnored() {
    val part = File(updates, "${stored.name}.part")
    // The next response closes its socket half way through the body, so the failed download leaves
    // a partial .part file.
    server.cutNext = true
    assertEquals("E_NET", failure { download() }.code)
    val kept = part.length()
    assertTrue(kept in 1 until TestApks.good.length())
    assertEquals(stored.path, download())
    server.takeRequest()
    // The first recorded request is the cut one; the second must resume from the kept length, for
    // example bytes=150000- if 150000 bytes were kept.
    assertEquals("bytes=$kept-", server.takeRequest().headers["Range"])
    assertArrayEquals(TestApks.good.readBytes(), stored.readBytes())

    host.callFunction("AppUpdate", "cleanup")
    // cleanup leaves the updates directory empty, so the second round starts with no stored file.
    assertEquals(0, updates.list()!!.size)
    server.cutNext = true
    assertEquals("E_NET", failure { download() }.code)
    val offset = part.length()
    server.ignoreRange = true // it answers the ranged request with 200 and the whole file
    // With a 200 answer the download must start over from byte 0; appending would put the kept
    // prefix in twice and the byte comparison below would fail.
    assertEquals(stored.path, download())
    server.takeRequest()
    assertEquals("bytes=$offset-", server.takeRequest().headers["Range"])
    assertArrayEquals(TestApks.good.readBytes(), stored.readBytes())
  }

  @Test
  fun wrongBytesFailTheHashAndEmptyTheDirectory() {
    // The server sends the good archive with its true length but the expected digest is another
    // archive's, and the failed file must not stay behind.
    assertEquals("E_HASH", failure { download(sha256 = TestApks.sha256(TestApks.otherKeyApk)) }.code)
    assertEquals(0, updates.list()!!.size)
  }

  // One archive a test: Robolectric keeps what it parsed of an archive by path for the test's life
  // (ShadowNativeApkAssets' cache), and each of these is checked as update-2.apk.part.
  @Test
  fun refusesAnArchiveOfAnotherPackage() = refused("/other-package.apk", TestApks.otherPackage, "the file is a different app")

  @Test
  fun refusesAnArchiveOfAnotherVersion() =
    refused("/other-version.apk", TestApks.otherVersion, "the file is version 3, the manifest says 2")

  @Test
  fun refusesAnArchiveSignedWithAnotherKey() =
    refused("/other-key.apk", TestApks.otherKeyApk, "the file is not signed with this app's key")

  /**
   * Each archive is downloaded with its own hash and size, so it passes the hash check and must be
   * refused by the archive checks with E_APK and the given message, leaving nothing in the updates
   * directory.
   */
  private fun refused(path: String, apk: File, why: String) {
    val e = failure { download(path, apk) }
    assertEquals("E_APK" to why, e.code to e.message)
    assertEquals(0, updates.list()!!.size)
  }
}
