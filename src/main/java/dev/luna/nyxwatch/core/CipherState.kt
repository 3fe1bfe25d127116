package dev.luna.nyxwatch.core

import java.security.GeneralSecurityException

/**
 * One direction of a Noise cipher state: a key and a message nonce.
 *
 * Reaching [limit] ends the session rather than reusing a nonce. A failure poisons the state:
 * a poisoned state refuses every later call, and zeroises the key.
 */
class CipherState(
    key: ByteArray?,
    private val limit: Long = Long.MAX_VALUE,
) {
    private var key: ByteArray? = null
    var nonce: Long = 0
        private set
    var poisoned: Boolean = false
        private set

    fun hasKey(): Boolean = key != null

    init {
        // Must follow the key declaration: initializers run in order, so a null initializer placed
        // later would wipe the key set here.
        if (key != null) initializeKey(key)
    }

    fun initializeKey(key: ByteArray) {
        if (key.size != 32) {
            throw NoiseException(NoiseException.Code.MALFORMED, "cipher key must be 32 bytes")
        }
        // Zero the replaced key before dropping it.
        this.key?.fill(0)
        // A private copy, so the caller's array can be zeroed independently. Rekeying restarts the
        // nonce at 0.
        this.key = key.copyOf()
        this.nonce = 0
    }

    fun encryptWithAd(ad: ByteArray, plaintext: ByteArray): ByteArray {
        check()
        // Without a key, data passes through as a copy, and the nonce and limit are untouched.
        val k = key ?: return plaintext.copyOf()
        // With TRANSPORT_LIMIT, nonces 0 to 2^32 - 1 are used, and the next call poisons.
        if (nonce >= limit) {
            // Ending the session is the correct response; the nonce is never reused.
            poison()
            throw NoiseException(NoiseException.Code.NONCE_EXHAUSTED, "message limit reached; a new session must handshake")
        }
        return try {
            val out = NoiseCrypto.encrypt(k, nonce, ad, plaintext)
            // Advanced only after success. A failure poisons instead, so a nonce is never retried.
            nonce++
            out
        } catch (e: GeneralSecurityException) {
            poison()
            throw NoiseException(NoiseException.Code.STATE, "encryption failed")
        }
    }

    fun decryptWithAd(ad: ByteArray, ciphertext: ByteArray): ByteArray {
        check()
        val k = key ?: return ciphertext.copyOf()
        if (nonce >= limit) {
            // Ending the session is the correct response; the nonce is never reused.
            poison()
            throw NoiseException(NoiseException.Code.NONCE_EXHAUSTED, "message limit reached; a new session must handshake")
        }
        return try {
            val out = NoiseCrypto.decrypt(k, nonce, ad, ciphertext)
            nonce++
            out
        } catch (e: NoiseException) {
            // One undecryptable message ends this direction for good.
            poison()
            throw e
        }
    }

    /** Ends the state for good and zeroises the key. */
    fun poison() {
        poisoned = true
        key?.fill(0)
        key = null
    }

    private fun check() {
        if (poisoned) {
            throw NoiseException(NoiseException.Code.POISONED, "cipher state ended by an earlier failure")
        }
    }

    internal fun keyForTest(): ByteArray? = key?.copyOf()

    internal fun setNonceForTest(n: Long) { nonce = n }

    companion object {
        /** The transport message limit: 2^32 messages. */
        const val TRANSPORT_LIMIT: Long = 1L shl 32
    }
}
