/*
 * keeps the Noise handshake's chaining key and running hash h, plus a CipherState created with
 * null. mixKey rekeys that cipher from the chaining key; encryptAndHash and decryptAndHash use h
 * as associated data and then fold the ciphertext into h; split derives the two transport
 * CipherStates at the end.
 */
package dev.luna.nyxwatch.core

/** Noise SymmetricState. */
class SymmetricState(protocolName: String) {
    private var chainingKey: ByteArray
    var h: ByteArray
        private set
    val cipher: CipherState = CipherState(null)

    init {
        val name = protocolName.toByteArray(Charsets.US_ASCII)
        // names up to HASHLEN bytes are zero-padded to HASHLEN, longer ones hashed, as the Noise
        // spec requires.
        h = if (name.size <= NoiseCrypto.HASHLEN) name.copyOf(NoiseCrypto.HASHLEN) else NoiseCrypto.sha256(name)
        chainingKey = h.copyOf()
    }

    fun mixKey(ikm: ByteArray) {
        val out = NoiseCrypto.hkdf(chainingKey, ikm, 2)
        chainingKey.fill(0); chainingKey = out[0]
        cipher.initializeKey(out[1]); out[1].fill(0)
    }

    fun mixHash(data: ByteArray) { h = NoiseCrypto.sha256(h, data) }

    fun encryptAndHash(plaintext: ByteArray): ByteArray =
        cipher.encryptWithAd(h, plaintext).also { mixHash(it) }

    /**
     * if decryptWithAd throws, h is left unchanged because mixHash runs after it.
     */
    fun decryptAndHash(ciphertext: ByteArray): ByteArray {
        val out = cipher.decryptWithAd(h, ciphertext)
        mixHash(ciphertext)
        return out
    }

    fun split(): Pair<CipherState, CipherState> {
        // empty input key material; c1 and c2 come in HKDF output order.
        val out = NoiseCrypto.hkdf(chainingKey, ByteArray(0), 2)
        val c1 = CipherState(out[0], CipherState.TRANSPORT_LIMIT)
        val c2 = CipherState(out[1], CipherState.TRANSPORT_LIMIT)
        out[0].fill(0); out[1].fill(0)
        return c1 to c2
    }

    fun destroy() { chainingKey.fill(0); cipher.poison() }

    // Test-only: copy of the chaining key.
    fun ckForTest(): ByteArray = chainingKey.copyOf()
}
