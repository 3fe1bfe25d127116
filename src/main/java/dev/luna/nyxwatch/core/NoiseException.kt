package dev.luna.nyxwatch.core

/** An E2EE error. Any failed decryption collapses into a single DECRYPT — the caller cannot distinguish the cause. */
class NoiseException(val code: Code, message: String) : Exception(message) {
    /**
     * Callers branch on code. DECRYPT never says which step failed.
     */
    enum class Code {
        /** AEAD open failed. NOT distinguished to the caller (see class doc). */
        DECRYPT,
        /** A message is malformed/invalid (e.g. shorter than the tag). */
        MALFORMED,
        /** An unacceptable key. */
        BAD_KEY,
        /** Protocol misuse. */
        STATE,
        /** The channel is closed after a fatal error. */
        POISONED,
        /** The nonce is exhausted. */
        NONCE_EXHAUSTED,
        /** A message is too large. */
        TOO_LARGE,
    }
}
