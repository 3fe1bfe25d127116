package dev.luna.nyxwatch.core

import java.security.GeneralSecurityException

/**
 * Initiator side of the Noise KK handshake (`Noise_KK_P256_AESGCM_SHA256`), built on our own
 * [CipherState] and [SymmetricState].
 *
 * Both sides' static keys are known before the handshake, so it is a single round trip: message 1
 * carries `e, es, ss` and message 2 carries `e, ee, se`. Prologue and the two static keys are
 * `mixHash`ed up front (initiator static, then responder static). Any failure poisons the handshake.
 */
class NoiseKKInitiator(
    prologue: ByteArray,
    s: P256KeyPair,
    rs: ByteArray,
    e: P256KeyPair? = null,
) {
    private var step = 0
    private var failed = false
    private var remoteEphemeral: ByteArray? = null
    private var split: NoiseTransport? = null
    private var h: ByteArray? = null

    private val staticKeyPair: P256KeyPair = s
    /**
     * Copied so that later changes to the caller's array cannot alter the key already mixed into
     * the transcript or used for DH.
     */
    private val remoteStatic: ByteArray = rs.copyOf()
    /**
     * A supplied ephemeral pair is used as-is; when null, writeMessage1 generates one and stores
     * it for readMessage2.
     */
    private var ephemeralKeyPair: P256KeyPair? = e

    private val symmetricState = SymmetricState(Noise.KK)

    init {
        // Reject invalid static keys before anything is mixed into the transcript.
        if (!P256.isValidPublicKey(staticKeyPair.publicKey)) {
            throw NoiseException(NoiseException.Code.BAD_KEY, "our static public key is invalid")
        }
        if (!P256.isValidPublicKey(remoteStatic)) {
            throw NoiseException(NoiseException.Code.BAD_KEY, "remote static key is invalid")
        }
        symmetricState.mixHash(prologue)
        // Statics are hashed in a fixed order: initiator, then responder.
        symmetricState.mixHash(staticKeyPair.publicKey)
        symmetricState.mixHash(remoteStatic)
    }

    /** [NoiseException]s poison and rethrow; other crypto and runtime failures poison and collapse to `BAD_KEY`. */
    @Throws(NoiseException::class)
    private inline fun run(expected: Int, block: () -> ByteArray): ByteArray {
        // A call after any failure or destroy() is refused here without touching the wiped state.
        if (failed) throw NoiseException(NoiseException.Code.POISONED, "handshake ended by an earlier failure")
        // A call out of order also poisons the handshake, so a skipped or repeated message cannot
        // be retried.
        if (step != expected) {
            fail()
            throw NoiseException(NoiseException.Code.STATE, "handshake call out of order")
        }
        try {
            val out = block()
            // The step advances only when the block returns; any throw leaves it unchanged and
            // poisons instead.
            step++
            return out
        } catch (e: NoiseException) {
            fail()
            throw e
        } catch (e: GeneralSecurityException) {
            // The cause is dropped; callers see only BAD_KEY for any crypto failure.
            fail()
            throw NoiseException(NoiseException.Code.BAD_KEY, "handshake failed")
        } catch (e: RuntimeException) {
            fail()
            throw NoiseException(NoiseException.Code.BAD_KEY, "handshake failed")
        }
    }

    /** Message 1: `e, es, ss` followed by the encrypted payload. */
    @Throws(NoiseException::class)
    fun writeMessage1(payload: ByteArray): ByteArray = run(0) {
        val e = ephemeralKeyPair ?: P256KeyPair.generate().also { ephemeralKeyPair = it }
        symmetricState.mixHash(e.publicKey)
        symmetricState.mixKey(e.dh(remoteStatic)) // es
        symmetricState.mixKey(staticKeyPair.dh(remoteStatic)) // ss
        val message = e.publicKey + symmetricState.encryptAndHash(payload)
        // The Noise message size limit; the check runs after encryption, and the throw poisons the
        // handshake.
        if (message.size > Noise.MAX_HANDSHAKE_MESSAGE) {
            throw NoiseException(NoiseException.Code.TOO_LARGE, "handshake message too large")
        }
        message
    }

    /** Message 2 (`e, ee, se`) -> verified responder payload. */
    @Throws(NoiseException::class)
    fun readMessage2(message: ByteArray): ByteArray {
        if (failed) throw NoiseException(NoiseException.Code.POISONED, "handshake ended by an earlier failure")
        if (step != 1) {
            fail()
            throw NoiseException(NoiseException.Code.STATE, "handshake call out of order")
        }
        try {
            if (message.size > Noise.MAX_HANDSHAKE_MESSAGE) {
                throw NoiseException(NoiseException.Code.MALFORMED, "handshake message too large")
            }
            // 65-byte uncompressed P-256 point plus a 16-byte authentication tag at minimum.
            if (message.size < P256.PUBLIC_KEY_BYTES + NoiseCrypto.TAGLEN) {
                throw NoiseException(NoiseException.Code.MALFORMED, "handshake message truncated")
            }
            // Bytes 0..64 are the responder ephemeral; the rest (at least 16 bytes) is the
            // encrypted payload.
            val re = message.copyOfRange(0, P256.PUBLIC_KEY_BYTES)
            // The key is validated before it is hashed or used in any DH.
            if (!P256.isValidPublicKey(re)) throw NoiseException(NoiseException.Code.BAD_KEY, "remote ephemeral key is invalid")
            remoteEphemeral = re
            symmetricState.mixHash(re)
            val e = ephemeralKeyPair ?: throw NoiseException(NoiseException.Code.STATE, "local ephemeral missing")
            symmetricState.mixKey(e.dh(re)) // ee
            symmetricState.mixKey(staticKeyPair.dh(re)) // se: DH(local-static, remote-ephemeral)
            // A failed tag check throws here, before any transport keys exist.
            val payload = symmetricState.decryptAndHash(message.copyOfRange(P256.PUBLIC_KEY_BYTES, message.size))
            // Capture the handshake hash, split into transport keys, then wipe the handshake state.
            h = symmetricState.h.copyOf()
            val (send, recv) = symmetricState.split()
            split = NoiseTransport(send, recv)
            symmetricState.destroy()
            // Step becomes 2, so any further handshake call fails as out of order.
            step++
            return payload
        } catch (e: NoiseException) {
            fail()
            throw e
        } catch (e: GeneralSecurityException) {
            fail()
            throw NoiseException(NoiseException.Code.BAD_KEY, "handshake failed")
        } catch (e: RuntimeException) {
            fail()
            throw NoiseException(NoiseException.Code.BAD_KEY, "handshake failed")
        }
    }

    fun isComplete(): Boolean = split != null

    /** Final handshake hash; only available once the handshake has completed. */
    val handshakeHash: ByteArray
        get() = h?.copyOf() ?: throw NoiseException(NoiseException.Code.STATE, "handshake not complete")

    /** Test hook: the current transcript hash and chaining key. */
    internal fun symmetricForTest(): Pair<ByteArray, ByteArray> {
        val h = symmetricState.h.copyOf()
        return h to symmetricState.ckForTest()
    }

    fun transport(): NoiseTransport =
        split ?: throw NoiseException(NoiseException.Code.STATE, "handshake not complete")

    /**
     * Later handshake calls throw POISONED; a transport already returned is not closed by this.
     */
    fun destroy() {
        failed = true
        symmetricState.destroy()
    }

    private fun fail() {
        // Idempotent, so the state is wiped only once however many failures follow.
        if (failed) return
        failed = true
        symmetricState.destroy()
    }
}
