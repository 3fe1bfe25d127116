package dev.luna.nyxwatch.core

import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Capped exponential backoff with jitter for reconnect loops.
 * The sequence grows `minMs ⋅ factor^attempt` up to [maxMs], ±[jitter].
 * [random] (0–1) is injectable.
 */
class Backoff(
    private val minMs: Long = 1_000,
    private val maxMs: Long = 60_000,
    private val factor: Double = 2.0,
    private val jitter: Double = 0.25,
    private val random: () -> Double = Math::random,
) {
    /** Consecutive attempts since the last [reset]. */
    var attempt: Int = 0
        private set

    /** Next delay in ms (with jitter); advances the attempt counter. */
    fun nextDelayMs(): Long {
        // The exponent is capped at 40 so pow stays finite before min applies. With the defaults,
        // attempt 3 gives a base of 8000 ms and a jitter of ±2000 ms.
        val base = min(maxMs.toDouble(), minMs * factor.pow(attempt.coerceAtMost(40)))
        val j = base * jitter * (2 * random() - 1)
        // The counter advances after the base is computed, so the first delay is minMs.
        attempt++
        return (base + j).roundToLong().coerceAtLeast(0)
    }

    /** Restarts the sequence at [minMs]. */
    fun reset() {
        attempt = 0
    }
}
