package dev.luna.nyxwatch.core

/**
 * The fixed payloads of the session control handshake. Agreement on device/role/name with other
 * sources is checked by the caller; this class doesn't know which device it's talking to.
 */
object HandshakePayloads {
    /** The first client message. */
    const val SESSION_REQUEST: String = """{"v":1}"""

    /**
     * Parse session_hello strictly: an unknown v or an invalid value → null.
     */
    fun parseSessionHello(text: String): SessionHello? {
        val obj = StrictJson.parseObject(text, 4096) ?: return null
        // Only version 1 is accepted. Any other v rejects the whole hello.
        StrictJson.integer(obj.opt("v"), 1L, 1L) ?: return null
        val device = obj.opt("device"); val role = obj.opt("role")
        val name = obj.opt("name"); val pv = obj.opt("plugin")
        // All four fields must pass. One bad field yields null instead of a partial hello.
        return if (RelayIds.isId16(device) && RelayIds.isRole(role) && RelayIds.isValidName(name) &&
            RelayIds.isPluginVersion(pv)
        ) SessionHello(device as String, role as String, name as String, pv as String) else null
    }
}
