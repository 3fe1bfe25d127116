package dev.luna.nyxwatch.core

/** Server status snapshot. */
data class ServerInfo(
    val hostname: String,
    val maxPlayers: Int,
    val players: Int,
    val queued: Int,
    val joining: Int,
    val entityCount: Int,
    val fps: Double,
    val memoryMb: Double,
    val uptimeSec: Long,
    val map: String,
    val restarting: Boolean
)
