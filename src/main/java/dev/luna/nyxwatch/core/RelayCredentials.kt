package dev.luna.nyxwatch.core

/**
 * Everything the watch endpoint needs to reach a paired server over the relay. The token is a bearer
 * credential, so [toString] shows the ids only.
 *
 * None of the byte fields are copied: the caller hands them over and drops its reference.
 */
class RelayCredentials(
    val serverId: String,
    val deviceId: String,
    val token: String,
    val pluginKey: ByteArray,
    val noiseKey: P256KeyPair,
) {
    /** IDs only: a token or key must never surface in a `toString()` that lands in a log. */
    override fun toString(): String = "RelayCredentials(server=$serverId, device=$deviceId)"

    companion object {
        /**
         * Checks the shape of every field and throws [IllegalArgumentException] on the first malformed one.
         * The decoded noise key is wiped before returning.
         */
        fun validate(
            serverId: String?,
            deviceId: String?,
            token: String?,
            pluginKey: String?,
            noiseKey: String?,
        ) {
            // Relay ids and tokens are checked first, so a bad id is reported before any key is
            // decoded.
            require(RelayIds.isId16(serverId)) { "serverId must be a 22-character relay id" }
            require(RelayIds.isId16(deviceId)) { "deviceId must be a 22-character relay id" }
            require(RelayIds.isToken(token)) { "token must be a 43-character relay token" }
            // Length is checked before decoding: 87 base64url characters are 65 bytes.
            val key = pluginKey?.takeIf { it.length == 87 }?.let { B64u.decodeOrNull(it) }
            require(key != null && P256.isValidPublicKey(key)) { "pluginKey must be the plugin's 65-byte P-256 public key" }
            // 43 base64url characters are 32 bytes.
            val nkey = noiseKey?.takeIf { it.length == 43 }?.let { B64u.decodeOrNull(it) }
            try {
                require(nkey != null && P256.isValidPrivateKey(nkey)) { "noiseKey must be a 32-byte P-256 private key" }
            } finally {
                // Runs whether or not the require throws, so the decoded private bytes are wiped
                // on both paths.
                nkey?.fill(0)
            }
        }

        /**
         * Build from the claim's response fields. Throws [IllegalArgumentException] on anything malformed:
         * the caller must treat that as a bad claim, never as a reason to proceed with damaged key material.
         *
         * The noise key must not be the plugin's own public key. The decoded private key is wiped before
         * returning.
         */
        fun parse(
            serverId: String?,
            deviceId: String?,
            token: String?,
            pluginKey: String?,
            noiseKey: String?,
        ): RelayCredentials {
            validate(serverId, deviceId, token, pluginKey, noiseKey)
            // validate has already decoded this same string, so the non-null assertion cannot fire
            // here.
            val plugin = B64u.decodeOrNull(pluginKey)!!
            val privateRaw = B64u.decodeOrNull(noiseKey)
            try {
                // Same for the noise key; the require keeps a null away from fromPrivate.
                require(privateRaw != null)
                val keyPair = try {
                    P256KeyPair.fromPrivate(privateRaw)
                } catch (e: NoiseException) {
                    // Rethrown as IllegalArgumentException, so every malformed field reaches the
                    // caller as the one documented exception type.
                    throw IllegalArgumentException("noiseKey was refused by the platform")
                }
                // The public key derived from the noise key is compared with the pinned plugin
                // key, so one key cannot stand for both ends.
                require(!keyPair.publicKey.contentEquals(plugin)) { "noiseKey is the plugin's key" }
                return RelayCredentials(serverId!!, deviceId!!, token!!, plugin, keyPair)
            } finally {
                // The raw private bytes are zeroed on success and on every throw above.
                privateRaw?.fill(0)
            }
        }
    }
}
