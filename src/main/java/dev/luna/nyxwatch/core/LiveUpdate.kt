package dev.luna.nyxwatch.core

/**
 * The promotion policy of the live card: promotion is requested only within the last
 * [WINDOW_MS] of the countdown and never for server-originated updates.
 */
object LiveUpdate {
    /** Promotion window: 10 minutes. */
    const val WINDOW_MS = 10L * 60L * 1000L

    /**
     * 600_000 remaining gives true, 600_001 gives false, and 0 or less gives false.
     */
    fun shouldRequestPromotion(fromServer: Boolean, remainingMs: Long): Boolean =
        !fromServer && remainingMs > 0L && remainingMs <= WINDOW_MS
}
