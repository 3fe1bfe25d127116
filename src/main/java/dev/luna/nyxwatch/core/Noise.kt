package dev.luna.nyxwatch.core

/**
 * The Noise protocol constants. The prologue binds the handshake to exactly the (serverId, deviceId) pair.
 */
object Noise {
    const val KK: String = "Noise_KK_P256_AESGCM_SHA256"

    /** UTF-8("NyxRelay/1") + 0x00 + serverId + 0x00 + deviceId. */
    fun prologue(serverId: String, deviceId: String): ByteArray {
        // Invalid ids throw IllegalArgumentException instead of producing a prologue.
        require(RelayIds.isId16(serverId) && RelayIds.isId16(deviceId)) { "invalid ids" }
        // Both sides must build these bytes identically, or the Noise handshake fails.
        return "NyxRelay/1".toByteArray(Charsets.UTF_8) + byteArrayOf(0) +
            serverId.toByteArray(Charsets.UTF_8) + byteArrayOf(0) +
            deviceId.toByteArray(Charsets.UTF_8)
    }

    /** Maximum size of a handshake message. */
    const val MAX_HANDSHAKE_MESSAGE: Int = 65535
}
