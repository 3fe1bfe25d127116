package dev.luna.nyxwatch.core

import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Dependency-free primitives for Noise: javax.crypto AES-GCM, an HMAC-SHA-256 based HKDF
 * (two or three outputs) and SHA-256.
 */
object NoiseCrypto {
    /** Noise hash length for SHA-256. */
    const val HASHLEN = 32
    /** AEAD tag length (the last 16 bytes of GCM output). */
    const val TAGLEN = 16

    /** 12-byte nonce: 4 zero bytes + 64-bit nonce big-endian. */
    fun nonce(n: Long): ByteArray {
        val out = ByteArray(12)
        var v = n
        // The low byte goes to out[11] and bytes 0..3 stay zero. For example, n = 258 gives
        // out[10] = 0x01 and out[11] = 0x02.
        for (i in 0 until 8) { out[11 - i] = (v and 0xFF).toByte(); v = v ushr 8 }
        return out
    }

    /** AES-GCM seal: ciphertext||tag. */
    fun encrypt(k: ByteArray, n: Long, ad: ByteArray, plaintext: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag matches TAGLEN (16 bytes).
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, nonce(n)))
        // Skipping an empty AD gives the same output as passing it, because GCM treats no AAD as
        // empty AAD.
        if (ad.isNotEmpty()) c.updateAAD(ad)
        return c.doFinal(plaintext)
    }

    /** AES-GCM open; any failure → NoiseException(DECRYPT) (the caller cannot distinguish which step failed). */
    fun decrypt(k: ByteArray, n: Long, ad: ByteArray, ciphertext: ByteArray): ByteArray {
        // Too-short input is reported as MALFORMED before any cipher work, unlike tag failures.
        if (ciphertext.size < TAGLEN) throw NoiseException(NoiseException.Code.MALFORMED, "ciphertext shorter than the tag")
        try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, nonce(n)))
            if (ad.isNotEmpty()) c.updateAAD(ad)
            return c.doFinal(ciphertext)
        } catch (e: AEADBadTagException) {
            throw NoiseException(NoiseException.Code.DECRYPT, "decryption failed")
        } catch (e: GeneralSecurityException) {
            throw NoiseException(NoiseException.Code.DECRYPT, "decryption failed")
        }
    }

    /**
     * HKDF with HMAC-SHA-256 keyed by [chainingKey]; [outputs] is only 2 or 3.
     * The temporary key is wiped afterwards.
     */
    fun hkdf(chainingKey: ByteArray, ikm: ByteArray, outputs: Int): List<ByteArray> {
        // Any other count throws IllegalArgumentException.
        require(outputs == 2 || outputs == 3)
        val tempKey = hmac(chainingKey, ikm)
        val o1 = hmac(tempKey, byteArrayOf(0x01))
        // Each output chains the previous one: o2 = HMAC(tempKey, o1 || 0x02).
        val o2 = hmac(tempKey, o1, byteArrayOf(0x02))
        val out = if (outputs == 2) listOf(o1, o2) else listOf(o1, o2, hmac(tempKey, o2, byteArrayOf(0x03)))
        // Only tempKey is wiped. The returned outputs belong to the caller.
        tempKey.fill(0)
        return out
    }

    /** HMAC-SHA-256. */
    fun hmac(key: ByteArray, vararg data: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(key, "HmacSHA256"))
        // Multiple chunks are authenticated as their concatenation.
        for (d in data) m.update(d)
        return m.doFinal()
    }

    /** SHA-256. */
    fun sha256(vararg data: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (d in data) md.update(d)
        return md.digest()
    }
}
