package dev.luna.nyxwatch.core

/**
 * Алерт: вид события, его время, тексты, ссылка и ключ [key].
 */
data class Alert(
    val kind: AlertKind,
    val seq: Long?,
    val ts: Long,
    val title: String,
    val body: String,
    val deepLink: String,
    val reportId: Long? = null,
    val key: String,
    val playerId: String? = null,
    val silent: Boolean = false,
)
