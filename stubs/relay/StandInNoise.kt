/*
 * A plain stand-in for the relay and the game server's plugin, which run elsewhere. Not part of
 * the app: it plays the far end of the watch's connection on 127.0.0.1 for tests and for a person
 * trying the app. This file: the plugin's side of Noise_KK_P256_AESGCM_SHA256 (the responder),
 * written on JDK crypto alone.
 */
package dev.luna.relaystandin

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A P-256 key: the platform private key, its 32-byte scalar and its 65-byte uncompressed point. */
class StandInKey(val privateKey: PrivateKey, val privateBytes: ByteArray, val publicBytes: ByteArray) {
    fun dh(peer: ByteArray): ByteArray = StandInEc.dh(privateKey, peer)

    companion object {
        fun generate(): StandInKey {
            val kpg = KeyPairGenerator.getInstance("EC")
            kpg.initialize(ECGenParameterSpec("secp256r1"))
            val kp = kpg.generateKeyPair()
            val w = (kp.public as ECPublicKey).w
            val d = (kp.private as ECPrivateKey).s
            return StandInKey(kp.private, StandInEc.fixed32(d), StandInEc.point(w.affineX, w.affineY))
        }

        /** A key read back from a pairing file: the scalar and the point it was saved with. */
        fun of(privateBytes: ByteArray, publicBytes: ByteArray): StandInKey {
            require(privateBytes.size == 32) { "a private key is 32 bytes" }
            val spec = ECPrivateKeySpec(BigInteger(1, privateBytes), StandInEc.params)
            val priv = KeyFactory.getInstance("EC").generatePrivate(spec)
            StandInEc.publicKey(publicBytes) // refuses a point that is not on the curve
            return StandInKey(priv, privateBytes.copyOf(), publicBytes.copyOf())
        }
    }
}

object StandInEc {
    val params: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC")
            .apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    fun fixed32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    fun point(x: BigInteger, y: BigInteger): ByteArray = byteArrayOf(4) + fixed32(x) + fixed32(y)

    fun publicKey(bytes: ByteArray): ECPublicKey {
        require(bytes.size == 65 && bytes[0].toInt() == 4) { "a public key is a 65-byte uncompressed point" }
        val w = ECPoint(BigInteger(1, bytes.copyOfRange(1, 33)), BigInteger(1, bytes.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, params)) as ECPublicKey
    }

    /** ECDH: the X coordinate of the shared point, 32 bytes. */
    fun dh(priv: PrivateKey, peer: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(priv)
        ka.doPhase(publicKey(peer), true)
        val s = ka.generateSecret()
        return if (s.size == 32) s else ByteArray(32 - s.size) + s
    }
}

/** One direction of AES-256-GCM with the Noise nonce: 4 zero bytes and a 64-bit big-endian counter. */
class StandInCipher(private val key: ByteArray) {
    private var n = 0L

    private fun cipher(mode: Int, ad: ByteArray): Cipher {
        val nonce = ByteArray(12)
        for (i in 0 until 8) nonce[11 - i] = (n ushr (8 * i)).toByte()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(ad)
        }
    }

    fun seal(ad: ByteArray, plain: ByteArray): ByteArray = cipher(Cipher.ENCRYPT_MODE, ad).doFinal(plain).also { n++ }

    /** Throws (AEADBadTagException) on a bad tag. */
    fun open(ad: ByteArray, sealed: ByteArray): ByteArray = cipher(Cipher.DECRYPT_MODE, ad).doFinal(sealed).also { n++ }
}

/** The transport after the handshake: the responder sends with the second split key. */
class StandInTransport(private val send: StandInCipher, private val recv: StandInCipher) {
    fun encrypt(plain: ByteArray): ByteArray = send.seal(ByteArray(0), plain)
    fun decrypt(sealed: ByteArray): ByteArray = recv.open(ByteArray(0), sealed)
}

/**
 * The responder of Noise KK: both static keys are known up front, message 1 (from the device)
 * is `e, es, ss` + payload, message 2 (ours) is `e, ee, se` + payload.
 */
class KKResponder(prologue: ByteArray, private val s: StandInKey, private val rs: ByteArray) {
    private var h: ByteArray = "Noise_KK_P256_AESGCM_SHA256".toByteArray(Charsets.US_ASCII).copyOf(32)
    private var ck: ByteArray = h.copyOf()
    private var k: StandInCipher? = null
    private var re: ByteArray? = null

    init {
        mixHash(prologue)
        mixHash(rs)            // the initiator's static first,
        mixHash(s.publicBytes) // then ours
    }

    private fun sha256(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }

    private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); parts.forEach { update(it) }; doFinal() }

    private fun hkdf2(ikm: ByteArray): Pair<ByteArray, ByteArray> {
        val temp = hmac(ck, ikm)
        val o1 = hmac(temp, byteArrayOf(1))
        return o1 to hmac(temp, o1, byteArrayOf(2))
    }

    private fun mixHash(data: ByteArray) { h = sha256(h, data) }

    private fun mixKey(ikm: ByteArray) {
        val (newCk, key) = hkdf2(ikm)
        ck = newCk
        k = StandInCipher(key)
    }

    private fun encryptAndHash(plain: ByteArray): ByteArray =
        k!!.seal(h, plain).also { mixHash(it) }

    private fun decryptAndHash(sealed: ByteArray): ByteArray =
        k!!.open(h, sealed).also { mixHash(sealed) }

    /** The device's first message; returns its payload. Throws on anything wrong. */
    fun readMessage1(message: ByteArray): ByteArray {
        require(re == null && message.size >= 65 + 16) { "handshake message 1 is malformed" }
        val e = message.copyOfRange(0, 65)
        re = e
        mixHash(e)
        mixKey(s.dh(e))  // es
        mixKey(s.dh(rs)) // ss
        return decryptAndHash(message.copyOfRange(65, message.size))
    }

    /** Our answer carrying [payload], and the transport that follows it. */
    fun writeMessage2(payload: ByteArray): Pair<ByteArray, StandInTransport> {
        val re = checkNotNull(re) { "message 1 first" }
        val e = StandInKey.generate()
        mixHash(e.publicBytes)
        mixKey(e.dh(re)) // ee
        mixKey(e.dh(rs)) // se
        val message = e.publicBytes + encryptAndHash(payload)
        val (k1, k2) = hkdf2(ByteArray(0))
        return message to StandInTransport(send = StandInCipher(k2), recv = StandInCipher(k1))
    }
}
