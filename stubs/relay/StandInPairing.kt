/*
 * A plain stand-in for the relay and the game server's plugin, which run elsewhere. Not part of
 * the app: it plays the far end of the watch's connection on 127.0.0.1 for tests and for a person
 * trying the app. This file: the pairing the relay and the plugin hold for one device, made fresh
 * or read from a file, and the config map NyxWatch.start takes for it.
 */
package dev.luna.relaystandin

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

/**
 * One paired device: the relay ids and bearer token, the plugin's static key pair and the device's
 * noise key pair (the device keeps the private half; the plugin pins the public half).
 */
class StandInPairing(
    val serverId: String,
    val deviceId: String,
    val token: String,
    val pluginKey: StandInKey,
    val deviceKey: StandInKey,
) {
    /** The Noise prologue both ends bind the handshake to. */
    fun prologue(): ByteArray =
        "NyxRelay/1".toByteArray(Charsets.UTF_8) + byteArrayOf(0) + serverId.toByteArray(Charsets.UTF_8) +
            byteArrayOf(0) + deviceId.toByteArray(Charsets.UTF_8)

    /** The map NyxWatch.start(cfg) takes, shaped as JavaScript would hand it over. */
    fun configMap(relayUrl: String, name: String, startOnBoot: Boolean = true): Map<String, Any?> = linkedMapOf(
        "name" to name,
        "relayUrl" to relayUrl,
        "serverId" to serverId,
        "deviceId" to deviceId,
        "token" to token,
        "pluginKey" to b64u(pluginKey.publicBytes),
        "noiseKey" to b64u(deviceKey.privateBytes),
        "keywords" to listOf<String>(),
        "startOnBoot" to startOnBoot,
        "adminName" to "",
        "liveReadOnly" to false,
        "profileId" to "",
    )

    fun toJson(): String = JSONObject()
        .put("v", 1)
        .put("serverId", serverId)
        .put("deviceId", deviceId)
        .put("token", token)
        .put("pluginPrivate", b64u(pluginKey.privateBytes))
        .put("pluginPublic", b64u(pluginKey.publicBytes))
        .put("devicePrivate", b64u(deviceKey.privateBytes))
        .put("devicePublic", b64u(deviceKey.publicBytes))
        .toString(2)

    fun write(file: File) {
        file.absoluteFile.parentFile?.mkdirs()
        file.writeText(toJson())
    }

    companion object {
        private val random = SecureRandom()

        fun b64u(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun unb64u(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

        private fun randomB64u(n: Int): String = b64u(ByteArray(n).also(random::nextBytes))

        /** A fresh pairing: 16-byte ids, a 32-byte token, two new P-256 key pairs. */
        fun make(): StandInPairing =
            StandInPairing(randomB64u(16), randomB64u(16), randomB64u(32), StandInKey.generate(), StandInKey.generate())

        fun read(file: File): StandInPairing {
            val o = JSONObject(file.readText())
            val p = StandInPairing(
                o.getString("serverId"),
                o.getString("deviceId"),
                o.getString("token"),
                StandInKey.of(unb64u(o.getString("pluginPrivate")), unb64u(o.getString("pluginPublic"))),
                StandInKey.of(unb64u(o.getString("devicePrivate")), unb64u(o.getString("devicePublic"))),
            )
            require(unb64u(p.serverId).size == 16 && unb64u(p.deviceId).size == 16) { "ids are 16 bytes" }
            require(unb64u(p.token).size == 32) { "the token is 32 bytes" }
            // Each private half must belong with its public half: the two cross DHs agree only then.
            require(p.pluginKey.dh(p.deviceKey.publicBytes).contentEquals(p.deviceKey.dh(p.pluginKey.publicBytes))) {
                "the key pairs in ${file.path} do not belong together"
            }
            return p
        }

        /** Reads [file] when it exists; otherwise makes a pairing and, when [file] is given, saves it there. */
        fun readOrMake(file: File?): StandInPairing =
            if (file != null && file.exists()) read(file) else make().also { p -> file?.let(p::write) }
    }
}
