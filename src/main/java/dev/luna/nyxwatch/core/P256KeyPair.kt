package dev.luna.nyxwatch.core

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * A NIST P-256 (secp256r1) keypair on the platform's ECDH primitive. [publicKey] is the 65-byte
 * uncompressed point; the private half stays a platform [PrivateKey].
 */
class P256KeyPair private constructor(val publicKey: ByteArray, private val privateKey: PrivateKey) {

    /** This keypair's ECDH with a peer's 65-byte public key — the Noise `dh`. */
    fun dh(peer: ByteArray): ByteArray = P256.dh(privateKey, peer)

    /**
     * Prints only the public half, so logging a keypair never shows the private key.
     */
    override fun toString(): String = "P256KeyPair(pub=${B64u.encode(publicKey)})"

    companion object {
        /** Derives a keypair deterministically from a 32-byte scalar. */
        fun fromPrivate(scalar: ByteArray): P256KeyPair {
            // Throws BAD_KEY when the scalar is not 32 bytes or lies outside [1, n).
            val priv = P256.toPrivateKey(scalar)
            // Deriving the public key costs one DH and up to three signature operations.
            return P256KeyPair(P256.publicKeyFromPrivate(priv), priv)
        }

        /** Generates a fresh keypair. */
        fun generate(): P256KeyPair {
            val kpg = KeyPairGenerator.getInstance("EC")
            kpg.initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
            val kp = kpg.generateKeyPair()
            val point = (kp.public as ECPublicKey).w
            val pub = P256.encodePoint(point.affineX, point.affineY)
            // Throws IllegalStateException here, not NoiseException.
            check(P256.isValidPublicKey(pub)) { "platform made an invalid key" }
            return P256KeyPair(pub, kp.private)
        }
    }
}
