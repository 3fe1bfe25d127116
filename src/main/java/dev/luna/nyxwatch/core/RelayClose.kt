package dev.luna.nyxwatch.core

/**
 * Relay close-code → terminal verdict. Pure — the socket reports a code; this
 * names what it means and the failure the VM shows.
 */
object RelayClose {
    const val NORMAL = 1000
    const val GOING_AWAY = 1001
    const val PROTOCOL = 4400
    const val AUTH = 4401
    const val UNKNOWN_PAIR = 4404
    const val AUTH_TIMEOUT = 4408
    const val REPLACED = 4409
    const val TOO_LARGE = 4413
    const val RATE_LIMITED = 4429
    const val BY_PLUGIN = 4410
    const val PLUGIN_OFFLINE = 4503

    /**
     * NORMAL, GOING_AWAY, REPLACED, BY_PLUGIN and any unlisted code all fall through to CLOSED.
     */
    fun failureFor(code: Int): ConnectFailure = when (code) {
        AUTH -> ConnectFailure.UNPAIRED
        // These codes all map to one PROTOCOL failure, so the VM cannot tell them apart.
        PROTOCOL, UNKNOWN_PAIR, AUTH_TIMEOUT, TOO_LARGE -> ConnectFailure.PROTOCOL
        RATE_LIMITED -> ConnectFailure.LIMITED
        PLUGIN_OFFLINE -> ConnectFailure.OFFLINE
        else -> ConnectFailure.CLOSED
    }
}
