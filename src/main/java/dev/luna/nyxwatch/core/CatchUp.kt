package dev.luna.nyxwatch.core

/**
 * What to do with a batch of alerts fetched in one lump: which alerts get a notification of
 * their own and which are folded into a per-kind summary.
 */
object CatchUp {

    /** How many individual notifications to post; beyond this the rest are summarised. */
    const val MAX_INDIVIDUAL = 4

    /**
     * An alert older than this (15 minutes), relative to now, is summarised rather than
     * notified.
     */
    const val OLD_AFTER_SEC: Int = 15 * 60

    data class Plan(
        /** Oldest first, at most [MAX_INDIVIDUAL] of them. */
        val individual: List<Alert>,
        /** Per kind: how many alerts were folded into the summary instead. */
        val summarised: Map<AlertKind, Int>
    )

    /**
     * Splits the batch, sorted by timestamp: the first [MAX_INDIVIDUAL] alerts no older than
     * [OLD_AFTER_SEC] are posted individually, and everything older or beyond that cap is
     * summarised per kind.
     */
    fun plan(alerts: List<Alert>, nowSec: Long): Plan {
        val sorted = alerts.sortedBy { it.ts }
        /**
         * partition keeps the sorted order, and its first list holds alerts strictly older than
         * OLD_AFTER_SEC. With nowSec 1000, an alert at ts 100 is exactly 900 s old and stays a
         * candidate.
         */
        val (old, candidates) = sorted.partition { nowSec - it.ts > OLD_AFTER_SEC }

        /**
         * The oldest fresh alerts take the slots. Six fresh alerts give four individual and two
         * summarised. Empty input gives an empty plan.
         */
        val individual = candidates.take(MAX_INDIVIDUAL)
        val folded = old + candidates.drop(MAX_INDIVIDUAL)

        val summarised = HashMap<AlertKind, Int>()
        for (alert in folded) {
            summarised[alert.kind] = (summarised[alert.kind] ?: 0) + 1
        }
        return Plan(individual, summarised)
    }
}
