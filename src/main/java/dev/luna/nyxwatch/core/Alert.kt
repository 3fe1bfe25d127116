package dev.luna.nyxwatch.core

/**
 * An alert: the kind of event, its time, its texts, its link and its [key].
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
