package dev.luna.nyxwatch.core

/**
 * Post-handshake transport: [send] encrypts outgoing messages and [recv] decrypts incoming ones,
 * each with its own [CipherState]. A [NoiseException] on either side poisons the whole session —
 * there is no recovery path, the caller must tear the connection down.
 */
class NoiseTransport internal constructor(
    private val send: CipherState,
    private val recv: CipherState,
) {
    private companion object {
        /**
         * One shared zero-length array serves as the associated data for both directions.
         */
        val EMPTY = ByteArray(0)
    }

    /** Transport messages carry no associated data. */
    @Throws(NoiseException::class)
    fun encrypt(plaintext: ByteArray): ByteArray = guard { send.encryptWithAd(EMPTY, plaintext) }

    fun decrypt(ciphertext: ByteArray): ByteArray = guard { recv.decryptWithAd(EMPTY, ciphertext) }

    /** True once either direction has been poisoned. */
    val poisoned: Boolean
        get() = send.poisoned || recv.poisoned

    fun close() {
        send.poison()
        recv.poison()
    }

    @Throws(NoiseException::class)
    private inline fun guard(op: () -> ByteArray): ByteArray {
        // Either direction being poisoned blocks both, so a failed decrypt also stops further
        // encrypts.
        if (poisoned) {
            close()
            throw NoiseException(NoiseException.Code.POISONED, "session ended by an earlier failure")
        }
        try {
            return op()
        } catch (e: NoiseException) {
            close()
            throw e
        }
    }

    /** Test-only access to the wrapped [CipherState]s. */
    internal val sendState: CipherState
        get() = send

    internal val recvState: CipherState
        get() = recv
}
