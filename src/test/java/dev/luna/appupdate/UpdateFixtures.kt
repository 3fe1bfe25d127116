// Test-only fixtures for AppUpdate: real APKs built with Debian's aapt and signed with apksigner (once
// per JVM), and a local HTTPS update server (mockwebserver + okhttp-tls) on 127.0.0.1 whose CA the
// JVM's default trust accepts, so the module's own OkHttpClient connects to it unchanged.
package dev.luna.appupdate

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo

import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.net.InetAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.random.Random

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketEffect
import okhttp3.Protocol
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/** APKs of this package and of others, made as a release build would be, but with test keys. */
object TestApks {
  const val VERSION = 2
  private const val PASS = "secret"
  private const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
  private val dir = Files.createTempDirectory("appupdate-apks").toFile()
  init { Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() }) }

  private val appKey = keystore("app")
  private val otherKey = keystore("other")

  /** This package at [VERSION], signed with the key the installed app carries. */
  val good = build("good", "dev.luna.nyxcontrol", VERSION, appKey)
  val otherPackage = build("package", "dev.luna.other", VERSION, appKey)
  val otherVersion = build("version", "dev.luna.nyxcontrol", VERSION + 1, appKey)
  val otherKeyApk = build("key", "dev.luna.nyxcontrol", VERSION, otherKey)

  /** The app key's certificate. */
  private val appCert = KeyStore.getInstance("PKCS12").run {
    appKey.inputStream().use { load(it, PASS.toCharArray()) }
    getCertificate("key")
  }

  fun sha256(f: File): String =
    MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

  /** Gives the installed app, in Robolectric's package manager, the app key's certificate. */
  fun signInstalledApp(app: Application) = changeInstalled(app) {
    val signature = Signature(appCert.encoded)
    signatures = arrayOf(signature)
    signingInfo = SigningInfo(SigningInfo.VERSION_SIGNING_BLOCK_V3, listOf(signature), listOf(appCert.publicKey), null)
  }

  /** What the OS does when it replaces the package with version [code] / [name]. */
  fun replaceInstalled(app: Application, code: Long, name: String) =
    changeInstalled(app) { longVersionCode = code; versionName = name }

  private fun changeInstalled(app: Application, change: PackageInfo.() -> Unit) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(pm.getInternalMutablePackageInfo(app.packageName).apply(change))
  }

  private fun run(vararg cmd: String) {
    val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { "${cmd.joinToString(" ")} failed: $out" }
  }

  private fun keystore(name: String) = File(dir, "$name.p12").also {
    run("keytool", "-genkeypair", "-keystore", it.path, "-storetype", "PKCS12", "-storepass", PASS,
      "-keypass", PASS, "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=$name",
      "-validity", "3650")
  }

  private fun build(name: String, pkg: String, code: Int, key: File): File {
    val work = File(dir, name).apply { mkdirs() }
    val manifest = File(work, "AndroidManifest.xml")
    manifest.writeText("""<?xml version="1.0" encoding="utf-8"?>
      <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
          android:versionCode="$code" android:versionName="$code.0.0">
        <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35" />
        <application android:hasCode="false" />
      </manifest>""".trimIndent())
    // 300 kB that doesn't compress, so a transfer takes many reads and percent steps.
    val assets = File(work, "assets").apply { mkdirs() }
    File(assets, "payload.bin").writeBytes(Random(code * 31 + name.length).nextBytes(300_000))
    val unsigned = File(work, "unsigned.apk")
    run("aapt", "package", "-f", "-M", manifest.path, "-A", assets.path, "-I", FRAMEWORK, "-F", unsigned.path)
    val out = File(dir, "$name.apk")
    // v2 and v3 signatures in the file (min SDK 24 needs no v1); no v4 .idsig beside it.
    run("apksigner", "sign", "--ks", key.path, "--ks-pass", "pass:$PASS", "--min-sdk-version", "24",
      "--v4-signing-enabled", "false", "--out", out.path, unsigned.path)
    return out
  }
}

/**
 * Robolectric runs Android's own APK parser and signature verifier on the JVM, but two byte-reading
 * steps of the verifier can't run there and its SigningInfo shadow hides what the verifier found;
 * these shadows, applied with `@Config(shadows = [...])`, fill exactly those gaps.
 */
object ArchiveShadows {
  /**
   * There is no IncFS on the JVM. (The real method reads FileDescriptor.getInt$(), which Robolectric
   * turns into reflection on java.io.FileDescriptor.fd that JDK 17 refuses without --add-opens.)
   */
  @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
  class NoIncFs {
    companion object {
      @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor) = false
    }
  }

  /**
   * Feeds [offset, offset + size) of the file region to the digester from a JVM memory map; the real
   * one wraps its mmap in libcore's DirectByteBuffer constructor, which the JVM lacks.
   */
  @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
  class MappedFileSource {
    @RealObject private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
      val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
      val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
      val bytes = FileInputStream(fd).channel.map(FileChannel.MapMode.READ_ONLY, start, size.toLong())
      Class.forName("android.util.apk.DataDigester", false, real.javaClass.classLoader)
        .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, bytes)
    }
  }

  /**
   * The real SigningInfo: Robolectric's ShadowSigningInfo answers only what its setters were given,
   * so a SigningInfo built from a parsed archive's SigningDetails would read as unsigned.
   */
  @Implements(SigningInfo::class)
  class RealSigningInfo
}

/**
 * The update server: serves [files] by path over HTTPS, honouring `Range: bytes=N-` with a 206
 * unless [ignoreRange]; [cutNext] makes the next response close the socket half way through its body.
 */
class UpdateServer(private val files: Map<String, File>) : Closeable {
  @Volatile var ignoreRange = false
  @Volatile var cutNext = false

  private val server = MockWebServer().apply {
    protocols = listOf(Protocol.HTTP_1_1)
    useHttps(handshake.sslSocketFactory())
    dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = serve(request)
    }
    start(InetAddress.getByName("127.0.0.1"), 0)
  }

  val requestCount: Int get() = server.requestCount

  fun url(path: String) = "https://127.0.0.1:${server.port}$path"

  fun takeRequest(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

  private fun serve(request: RecordedRequest): MockResponse {
    val bytes = files[request.url.encodedPath]?.readBytes() ?: return MockResponse.Builder().code(404).build()
    val from = request.headers["Range"]?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
    val response = MockResponse.Builder()
    if (from != null && !ignoreRange) {
      response.code(206).addHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        .body(Buffer().write(bytes, from, bytes.size - from))
    } else {
      response.body(Buffer().write(bytes))
    }
    if (cutNext) {
      cutNext = false
      response.onResponseBody(SocketEffect.CloseSocket())
    }
    return response.build()
  }

  override fun close() = server.close()

  companion object {
    private val root = HeldCertificate.Builder().certificateAuthority(0).commonName("AppUpdate test CA").build()
    private val handshake = HandshakeCertificates.Builder()
      .heldCertificate(
        HeldCertificate.Builder().commonName("127.0.0.1").addSubjectAlternativeName("127.0.0.1").signedBy(root).build(),
        root.certificate,
      ).build()

    init {
      // The JVM's default trust: a PKCS12 trust store holding only the test CA.
      val file = File.createTempFile("appupdate-trust", ".p12").apply { deleteOnExit() }
      KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setCertificateEntry("appupdate-test-ca", root.certificate)
        file.outputStream().use { store(it, "changeit".toCharArray()) }
      }
      System.setProperty("javax.net.ssl.trustStore", file.path)
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
  }
}
