/*
 * An Expo native module that downloads, verifies and installs updates of this app. download
 * streams the APK into a ".part" file in the cache "updates" directory, resuming with an HTTP
 * Range request when a part exists and hashing as it writes. The file is renamed to
 * update-<versionCode>.apk only after its SHA-256, package name, version code and signing
 * certificates all match. install hands that file to a PackageInstaller session, and
 * InstallResultReceiver reports the outcome through onInstallResult. UpdatePrefs keys carry state
 * between calls: WANT_* records an install that stopped for permission, and PENDING_* records a
 * committed one for takeJustUpdated.
 */
package dev.luna.appupdate

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateModule : Module() {

  /**
   * Resolved on each use, so any call made after the React context is gone fails with E_NO_CONTEXT
   * instead of using a stale context.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext
      ?: throw CodedException("E_NO_CONTEXT", "React context is gone", null)

  /**
   * mkdirs runs on every call, so the directory exists before a file is opened in it.
   */
  private fun updatesDir(): File = File(context.cacheDir, "updates").apply { mkdirs() }
  /**
   * One name per version: versionCode 42 gives update-42.apk.
   */
  private fun apkFile(versionCode: Int) = File(updatesDir(), "update-$versionCode.apk")

  /**
   * With connection retries off, a failed connection surfaces as an IOException, which download
   * reports as E_NET.
   */
  private val http: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .retryOnConnectionFailure(false)
      .build()
  }

  /**
   * Set for the whole body of download and cleared in its finally block, so a second call made
   * meanwhile fails with E_BUSY.
   */
  @Volatile private var downloading = false

  override fun definition() = ModuleDefinition {
    Name("AppUpdate")
    Events("onProgress", "onInstallResult")

    // The receiver's static listener forwards results only while this module exists, and OnDestroy
    // detaches it.
    OnCreate { InstallResultReceiver.listener = { result -> sendEvent("onInstallResult", result) } }
    OnDestroy { InstallResultReceiver.listener = null }

    Function("isUnmetered") {
      val cm = context.getSystemService(ConnectivityManager::class.java)
      val net = cm?.activeNetwork
      // Is true only when there is an active network that the system reports as unmetered. A
      // missing ConnectivityManager or no network gives false.
      net != null && cm?.isActiveNetworkMetered == false
    }

    Function("canInstall") { context.packageManager.canRequestPackageInstalls() }

    AsyncFunction("downloaded") { versionCode: Int, sha256: String ->
      val f = apkFile(versionCode)
      // The string comparison is case-sensitive against lowercase hex, so an uppercase hash never
      // matches.
      if (f.isFile && hashOf(f) == sha256) f.absolutePath else null
    }

    AsyncFunction("download") { url: String, sha256: String, size: Long, versionCode: Int ->
      if (!url.startsWith("https://")) throw CodedException("E_HTTP", "update URL must be https", null)
      // Lowercase only, to match the "%02x" hex produced below.
      if (!sha256.matches(Regex("^[0-9a-f]{64}$")))
        throw CodedException("E_HASH", "bad sha256 in the manifest", null)
      if (downloading) throw CodedException("E_BUSY", "a download is already running", null)
      downloading = true
      try {
        val dest = apkFile(versionCode)
        val tmp = File(dest.parentFile, dest.name + ".part")

        // Already have the exact thing: don't touch the network.
        if (dest.isFile && hashOf(dest) == sha256) return@AsyncFunction dest.absolutePath

        // A .part from a different version is useless; one bigger than the file is corrupt.
        cleanup(protect = tmp)
        // cleanup also deletes this version's dest, which reaching here means failed its hash.
        if (tmp.length() > size) tmp.delete()

        val digest = MessageDigest.getInstance("SHA-256")
        // Bytes already in the part are hashed first so the final digest covers the whole file.
        // For example, a 1000-byte part is hashed and the request asks for "bytes=1000-".
        var resumeFrom = if (tmp.isFile) tmp.length() else 0L
        if (resumeFrom > 0) hashInto(digest, tmp)

        // Only skip the transfer if the part is exactly the right size.
        if (resumeFrom < size) {
          val request = Request.Builder().url(url)
          if (resumeFrom > 0) request.addHeader("Range", "bytes=$resumeFrom-")

          http.newCall(request.build()).execute().use { response ->
            if (response.code == 416) {
              // The part is deleted so the next attempt starts from zero.
              tmp.delete()
              throw CodedException("E_NET", "the server could not resume the download", null)
            }
            // A 206 counts as a continuation only when its Content-Range starts at resumeFrom.
            // With resumeFrom 1000 that means "bytes 1000-…".
            val resumed = resumeFrom > 0 && response.code == 206 &&
              response.header("Content-Range")?.startsWith("bytes $resumeFrom-") == true

            // A 206 that does not continue our part cannot be appended to it.
            if (response.code == 206 && !resumed) {
              tmp.delete()
              throw CodedException("E_NET", "the server could not resume the download", null)
            }
            // Retryable; the part is kept for the next attempt.
            if (response.code in 500..599 || response.code == 408 || response.code == 429)
              throw CodedException("E_NET", "server answered ${response.code}", null)
            if (!response.isSuccessful)
              throw CodedException("E_HTTP", "server answered ${response.code}", null)
            val body = response.body ?: throw CodedException("E_HTTP", "empty response", null)
            // The server sent the full file. The digest restarts, and opening the stream with
            // append false truncates the old part.
            if (!resumed && resumeFrom > 0) {
              digest.reset() // 200 instead of 206: the body starts from the beginning again
              resumeFrom = 0
            }
            var done = resumeFrom
            val buf = ByteArray(65536)
            var lastPct = -1
            body.byteStream().use { input ->
              FileOutputStream(tmp, resumed).use { out ->
                while (true) {
                  val n = input.read(buf)
                  if (n < 0) break
                  done += n
                  // Checked before writing, so the part never grows beyond size.
                  if (done > size) throw CodedException("E_SIZE", "the file is bigger than the manifest says", null)
                  digest.update(buf, 0, n)
                  out.write(buf, 0, n)
                  // The event fires only when the whole percentage changes, so there are at most
                  // 101 events. With size 200,000, it fires at done 2,000 (1%) and not again until
                  // 4,000.
                  val pct = (done * 100 / size).toInt()
                  if (pct != lastPct) {
                    lastPct = pct
                    sendEvent("onProgress", mapOf("received" to done.toDouble(), "total" to size.toDouble()))
                  }
                }
              }
            }
            // A connection that stops early throws nothing.
            if (done != size)
              // E_NET keeps the part, so the next call resumes from done.
              throw CodedException("E_NET", "download ended early ($done of $size bytes)", null)
          }
        }

        // The digest now covers both the earlier part bytes and the new ones.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (hex != sha256) throw CodedException("E_HASH", "the file does not match the manifest's sha256", null)

        // A failed check is not E_NET, so the verified part is thrown away.
        checkArchive(tmp, versionCode)

        // The rename stays inside the updates directory, so no copy is made.
        if (!tmp.renameTo(dest)) throw CodedException("E_IO", "could not store the update", null)
        dest.absolutePath
      } catch (e: CodedException) {
        // Every code except E_NET, including E_HASH, E_SIZE and E_APK, wipes the whole directory
        // along with the part.
        if (e.code != "E_NET") cleanup(protect = null)
        throw e
      } catch (e: IOException) {
        // The connection died, not the file; keep the .part.
        throw CodedException("E_NET", e.message ?: e::class.java.simpleName, null)
      } catch (e: Exception) {
        // Other failures, for example a malformed URL rejected by Request.Builder, wipe the
        // directory and report E_HTTP.
        cleanup(protect = null)
        throw CodedException("E_HTTP", e.message ?: e::class.java.simpleName, null)
      } finally {
        // This runs on every exit, including the early return for an already verified file.
        downloading = false
      }
    }

    AsyncFunction("install") { path: String, versionCode: Int, notes: String ->
      val ctx = context
      val file = File(path)
      // Only files directly inside the updates directory are accepted. Canonical paths stop "../"
      // segments from escaping it.
      if (file.parentFile?.canonicalPath != updatesDir().canonicalPath || !file.isFile)
        throw CodedException("E_APK", "not a downloaded update", null)

      if (!ctx.packageManager.canRequestPackageInstalls()) {
        // Records which version was wanted and when, so takeInstallRequest can resume the install
        // once the user returns from settings.
        UpdatePrefs.of(ctx).edit()
          .putLong(UpdatePrefs.WANT_CODE, versionCode.toLong())
          .putLong(UpdatePrefs.WANT_AT, System.currentTimeMillis())
          .apply()
        ctx.startActivity(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${ctx.packageName}"),
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return@AsyncFunction "needs_permission"
      }

      // Checked again here because install accepts any file in the updates directory by path.
      checkArchive(file, versionCode)
      // PENDING_CODE is written before the commit so takeJustUpdated can recognise the update
      // later. Notes are capped at 2000 characters.
      UpdatePrefs.of(ctx).edit()
        .putLong(UpdatePrefs.PENDING_CODE, versionCode.toLong())
        .putString(UpdatePrefs.PENDING_NOTES, notes.take(2000))
        .remove(UpdatePrefs.WANT_CODE)
        .apply()

      val installer = ctx.packageManager.packageInstaller
      val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
        setAppPackageName(ctx.packageName)
        setSize(file.length())
        // From API 31 this asks to update without a user prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
      }
      val sessionId = installer.createSession(params)
      try {
        installer.openSession(sessionId).use { session ->
          session.openWrite("base.apk", 0, file.length()).use { out ->
            file.inputStream().use { it.copyTo(out) }
            session.fsync(out)
          }
          // FLAG_MUTABLE from API 31 lets the installer add its result extras to the broadcast.
          val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
          // Using sessionId as the request code keeps each session's PendingIntent separate.
          val pending = PendingIntent.getBroadcast(
            ctx, sessionId,
            Intent(ctx, InstallResultReceiver::class.java).setPackage(ctx.packageName),
            flags,
          )
          session.commit(pending.intentSender)
        }
        "started"
      } catch (e: Exception) {
        // A failure to abandon the session is ignored so that the original error is the one
        // reported.
        try { installer.abandonSession(sessionId) } catch (_: Throwable) {}
        throw CodedException("E_IO", e.message ?: e::class.java.simpleName, null)
      }
    }

    Function("showConfirm") { InstallResultReceiver.showPendingConfirm(context) }

    Function("takeInstallRequest") {
      val prefs = UpdatePrefs.of(context)
      val code = prefs.getLong(UpdatePrefs.WANT_CODE, 0L)
      // The request is fresh only if it was recorded within 15 minutes (900,000 ms). A missing
      // WANT_AT reads as 0, which is never fresh.
      val fresh = System.currentTimeMillis() - prefs.getLong(UpdatePrefs.WANT_AT, 0L) < 15 * 60 * 1000
      // Both keys are removed whatever the result, so a request is returned once at most. 0.0
      // means none.
      prefs.edit().remove(UpdatePrefs.WANT_CODE).remove(UpdatePrefs.WANT_AT).apply()
      if (fresh) code.toDouble() else 0.0
    }

    Function("takeJustUpdated") {
      val ctx = context
      val prefs = UpdatePrefs.of(ctx)
      var versionName = prefs.getString(UpdatePrefs.UPDATED_TO, null)
      var notes = prefs.getString(UpdatePrefs.UPDATED_NOTES, "") ?: ""
      // Without UPDATED_TO, the update is still reported when the installed version code equals
      // PENDING_CODE.
      if (versionName == null) {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val pending = prefs.getLong(UpdatePrefs.PENDING_CODE, -1L)
        if (pending == UpdatePrefs.codeOf(info)) {
          versionName = info.versionName ?: ""
          notes = prefs.getString(UpdatePrefs.PENDING_NOTES, "") ?: ""
        }
      }
      // All four keys are cleared, so an update is reported only once.
      prefs.edit().remove(UpdatePrefs.UPDATED_TO).remove(UpdatePrefs.UPDATED_NOTES)
        .remove(UpdatePrefs.PENDING_CODE).remove(UpdatePrefs.PENDING_NOTES).apply()
      if (versionName == null) null else mapOf("versionName" to versionName, "notes" to notes)
    }

    AsyncFunction("cleanup") { cleanup(protect = null) }
  }

  /** Deletes everything in the updates directory except [protect] (the partial being resumed). */
  private fun cleanup(protect: File?) {
    // Comparison is by File path. A null protect deletes everything.
    updatesDir().listFiles()?.forEach { if (it != protect) it.delete() }
  }

  /** Checks that [apk] is this app, at [versionCode], signed with the installed app's key. */
  private fun checkArchive(apk: File, versionCode: Int) {
    val pm = context.packageManager
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags)
      ?: throw CodedException("E_APK", "not an Android app", null)
    if (archive.packageName != context.packageName)
      throw CodedException("E_APK", "the file is a different app", null)
    // Version code is compared as a Long, because the manifest value is an Int.
    val archiveCode = UpdatePrefs.codeOf(archive)
    if (archiveCode != versionCode.toLong())
      throw CodedException("E_APK", "the file is version $archiveCode, the manifest says $versionCode", null)
    val installed = pm.getPackageInfo(context.packageName, flags)
    // An empty signer set is rejected outright, so two unsigned packages cannot count as matching.
    // Otherwise the sets of certificate hashes must be equal.
    if (signers(archive).isEmpty() || signers(archive) != signers(installed))
      throw CodedException("E_APK", "the file is not signed with this app's key", null)
  }

  private fun hashOf(f: File): String {
    val d = MessageDigest.getInstance("SHA-256")
    hashInto(d, f)
    return d.digest().joinToString("") { "%02x".format(it) }
  }

  private fun hashInto(d: MessageDigest, f: File) {
    f.inputStream().use { inp ->
      val buf = ByteArray(65536)
      while (true) { val n = inp.read(buf); if (n < 0) break; d.update(buf, 0, n) }
    }
  }

  @Suppress("DEPRECATION")
  private fun signers(info: PackageInfo): Set<String> {
    val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val s = info.signingInfo ?: return emptySet()
      // For a single signer, the certificate history is compared. For multiple signers, the
      // current content signers are compared.
      if (s.hasMultipleSigners()) s.apkContentsSigners else s.signingCertificateHistory
    } else {
      info.signatures
    }
    // Each certificate becomes the lowercase hex SHA-256 of its bytes. Null signatures give an
    // empty set.
    return sigs?.map { s -> MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) } }?.toSet()
      ?: emptySet()
  }
}
