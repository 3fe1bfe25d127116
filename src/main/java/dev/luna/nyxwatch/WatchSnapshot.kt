/*
 * Holds an immutable record of a watcher's state whose defaults describe a stopped one, with
 * running and down false, lastSeq at -1 and every optional field null, and turns it into a
 * string-keyed map.
 */
package dev.luna.nyxwatch

/**
 * A snapshot of the watch state; [toMap] gives it as a map keyed by the field names.
 */
data class WatchSnapshot(
    val running: Boolean = false,
    val state: String = "stopped",
    val serverName: String? = null,
    val lastSeq: Long = -1L,
    val lastHeartbeatAt: Long? = null,
    val lastSeenAt: Long? = null,
    val players: Int? = null,
    val maxPlayers: Int? = null,
    val fps: Double? = null,
    val plugin: Boolean? = null,
    val pluginVersion: String? = null,
    val retryAt: Long? = null,
    val lastError: String? = null,
    val down: Boolean = false,
    val role: String? = null,
) {
    /**
     * Built by hand, so a new property needs its own entry here; mapOf keeps this insertion order,
     * and null fields stay as keys with null values.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "running" to running,
        "state" to state,
        "serverName" to serverName,
        "lastSeq" to lastSeq,
        "lastHeartbeatAt" to lastHeartbeatAt,
        "lastSeenAt" to lastSeenAt,
        "players" to players,
        "maxPlayers" to maxPlayers,
        "fps" to fps,
        "plugin" to plugin,
        "pluginVersion" to pluginVersion,
        "retryAt" to retryAt,
        "lastError" to lastError,
        "down" to down,
        "role" to role,
    )
}
