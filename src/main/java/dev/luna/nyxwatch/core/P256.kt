package dev.luna.nyxwatch.core

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec

import javax.crypto.KeyAgreement

/**
 * The slice of NIST P-256 the Noise handshake needs, kept to two jobs: a
 * Diffie-Hellman over the platform's ECDH primitive, and validation of the
 * 32-byte private / 65-byte uncompressed public keys peers hand us.
 *
 * Private and public keys are plain big-endian byte strings, encoded with
 * `encodePoint` / `fixed32`. The platform's reference curve is cross-checked
 * against the constants below, so a mismatch fails loudly at first use
 * instead of silently producing a wrong Diffie-Hellman.
 */
object P256 {
    const val PRIVATE_KEY_BYTES = 32
    const val PUBLIC_KEY_BYTES = 65 // 0x04 || X || Y
    const val DH_BYTES = 32

    // Read once from the platform's reference curve; verified before use.
    val params: ECParameterSpec by lazy {
        // Runs only on first access, after the constants below are set; as an eager initializer it
        // would read P, A, B, GX, GY and N before they exist.
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
        val params = (kpg.generateKeyPair().public as ECPublicKey).params
        val field = params.curve.field
        // Every domain value must match, so a provider whose curve differs in any one of them is
        // refused instead of used.
        val sane = field is ECFieldFp && field.p == P &&
            params.curve.a == A && params.curve.b == B &&
            params.generator.affineX == GX && params.generator.affineY == GY &&
            params.order == N && params.cofactor == 1
        if (!sane) {
            // A fundamental platform fact, not recoverable from the wire.
            error("the platform's secp256r1 does not match P-256")
        }
        params
    }

    // Domain parameters for P-256, in fixed MSB-first hex so they can be read
    // against the spec directly.
    val P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    val A = P.subtract(BigInteger.valueOf(3)) // a = -3
    val B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    val N = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)
    val GX = BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16)
    val GY = BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16)

    /** (p + 1) / 4 — exponent that is a square root of any residue for this p. */
    private val sqrtExp = P.add(BigInteger.ONE).shiftRight(2)

    /** The curve right-hand side x³ + a·x + b, which must be a residue for x. */
    private fun rhs(x: BigInteger): BigInteger {
        val x2 = x.multiply(x)
        val x3 = x2.multiply(x)
        // Reduced once at the end: x is below p, so the unreduced x³ stays under about 768 bits. A
        // is p − 3, which is −3 mod p.
        return x3.add(A.multiply(x)).add(B).mod(P)
    }

    /** ECDH with the platform's primitive: our private key against a peer's 65-byte key. */
    internal fun dh(priv: PrivateKey, peer: ByteArray): ByteArray {
        // The peer key is checked against the curve here, so a bad point becomes BAD_KEY before
        // the provider sees it.
        val peerKey = toPublicKey(peer)
        val secret = try {
            val ka = KeyAgreement.getInstance("ECDH")
            ka.init(priv)
            ka.doPhase(peerKey, true)
            ka.generateSecret()
        } catch (e: GeneralSecurityException) {
            throw NoiseException(NoiseException.Code.BAD_KEY, "DH failed")
        } catch (e: IllegalStateException) {
            // Some providers raise this unchecked instead.
            throw NoiseException(NoiseException.Code.BAD_KEY, "DH failed")
        }
        // The ECDH secret is the shared point's X, zero-padded to the
        // field size, which should already be exactly 32.
        return when {
            secret.size == DH_BYTES -> secret
            // Providers may drop leading zero bytes of X; a 31-byte secret gets one 0x00 in front.
            secret.size in 1 until DH_BYTES -> ByteArray(DH_BYTES - secret.size) + secret
            else -> throw NoiseException(NoiseException.Code.BAD_KEY, "DH output must be 32 bytes")
        }
    }

    internal fun encodePoint(x: BigInteger, y: BigInteger): ByteArray =
        byteArrayOf(0x04) + fixed32(x) + fixed32(y)

    internal fun fixed32(v: BigInteger): ByteArray {
        val bytes = v.toByteArray() // minimal, sign-prefixed big-endian
        return when {
            bytes.size == 32 -> bytes
            // A value with its top bit set gets a 0x00 sign byte from toByteArray, giving 33 bytes
            // that are trimmed back to 32.
            bytes.size == 33 && bytes[0].toInt() == 0 -> bytes.copyOfRange(1, 33)
            // Left-padded with zeros, so a value below 2^248 still fills exactly 32 bytes.
            bytes.size < 32 -> ByteArray(32 - bytes.size) + bytes
            else -> throw NoiseException(NoiseException.Code.BAD_KEY, "value does not fit 32 bytes")
        }
    }

    /** A valid P-256 private scalar: exactly 32 bytes, and 1 <= d < n. */
    fun isValidPrivateKey(key: ByteArray?): Boolean {
        if (key == null || key.size != PRIVATE_KEY_BYTES) return false
        val d = BigInteger(1, key) // unsigned, so a high-bit byte stays non-zero
        return d.signum() > 0 && d < N
    }

    /** An uncompressed 65-byte public point on the curve. */
    fun isValidPublicKey(key: ByteArray?): Boolean {
        if (key == null || key.size != PUBLIC_KEY_BYTES || key[0].toInt() != 0x04) return false
        val x = BigInteger(1, key.copyOfRange(1, 33))
        val y = BigInteger(1, key.copyOfRange(33, 65))
        // Coordinates must already be reduced, so an x or y at or above p is never accepted as an
        // alias of a smaller one.
        if (x >= P || y >= P) return false
        return (y.multiply(y)).mod(P) == rhs(x)
    }

    /**
     * The 65-byte public key for `priv`. The platform's ECDH reports only X of `priv·G`, and
     * P-256's `(x, y)` and `(x, p - y)` are both valid points, so sign a fixed local challenge and
     * return the candidate whose public key verifies it.
     */
    fun publicKeyFromPrivate(priv: PrivateKey): ByteArray {
        // ECDH against the generator G yields the X coordinate of priv·G.
        val x = BigInteger(1, dh(priv, encodePoint(GX, GY)))
        val y2 = rhs(x)
        // p ≡ 3 mod 4, so raising to (p + 1) / 4 gives a square root whenever y2 is a residue.
        val y = y2.modPow(sqrtExp, P)
        if (y.multiply(y).mod(P) != y2) {
            throw NoiseException(NoiseException.Code.BAD_KEY, "no point for that X")
        }

        // The bytes only need to be the same for signing and verifying; their content has no other
        // role.
        val challenge = "nyx-watch/public-key-check".toByteArray(Charsets.UTF_8)
        val proof = try {
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initSign(priv)
            sig.update(challenge)
            sig.sign()
        } catch (e: GeneralSecurityException) {
            throw NoiseException(NoiseException.Code.BAD_KEY, "could not derive the public key")
        }
        // The two roots, y and p − y. If y is 0, both candidates are the same point.
        for (candidate in listOf(encodePoint(x, y), encodePoint(x, P.subtract(y).mod(P)))) {
            val ok = try {
                val verifier = Signature.getInstance("SHA256withECDSA")
                verifier.initVerify(toPublicKey(candidate))
                verifier.update(challenge)
                verifier.verify(proof)
            } catch (e: GeneralSecurityException) {
                false
            }
            if (ok) return candidate
        }
        // Reached only when neither root verifies the signature.
        throw NoiseException(NoiseException.Code.BAD_KEY, "could not derive the public key")
    }

    /**
     * Loads a private scalar into a platform [PrivateKey]. The scalar must lie in [1, n); a
     * malformed one throws BAD_KEY.
     */
    internal fun toPrivateKey(scalar: ByteArray): PrivateKey {
        // An out-of-range scalar is refused here with BAD_KEY, before any provider sees it.
        if (!isValidPrivateKey(scalar)) {
            throw NoiseException(NoiseException.Code.BAD_KEY, "invalid P-256 private key")
        }
        return try {
            val d = BigInteger(1, scalar)
            // Reading params checks the platform curve on first use.
            KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(d, params))
        } catch (e: GeneralSecurityException) {
            throw NoiseException(NoiseException.Code.BAD_KEY, "private key refused by the platform")
        }
    }

    /** Parses a peer public key into a platform [PublicKey]; a malformed key throws BAD_KEY. */
    internal fun toPublicKey(key: ByteArray): PublicKey {
        if (!isValidPublicKey(key)) {
            throw NoiseException(NoiseException.Code.BAD_KEY, "invalid P-256 public key")
        }
        val point = ECPoint(
            BigInteger(1, key.copyOfRange(1, 33)),
            BigInteger(1, key.copyOfRange(33, 65)),
        )
        return try {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
        } catch (e: GeneralSecurityException) {
            throw NoiseException(NoiseException.Code.BAD_KEY, "public key refused by the platform")
        }
    }
}
