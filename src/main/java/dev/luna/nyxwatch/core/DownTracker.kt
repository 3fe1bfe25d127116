package dev.luna.nyxwatch.core

/**
 * Tracks whether the monitored side has gone away and reports the "down" and "up" transitions.
 *
 * Two defences against false alarms:
 *   - a confirmation grace ([graceMs]) before the first "down";
 *   - a persisted state: the fact of the outage and the notification both survive process death.
 *
 * Symmetrical by construction: "down" fires only after a declared absence, "up" only after a previous
 * "down". State transitions are decided solely by wall-clock time.
 */
class DownTracker(
    private val store: KeyValueStore,
    private val graceMs: Long = 60_000L,
) {
    /** The outcome the caller turns into a message and a notification. */
    sealed class Change {
        data class Down(val lastSeenAtMs: Long?, val lastFps: Double?) : Change()
        data class Up(val downForMs: Long) : Change()
    }

    var lastSeenAtMs: Long = 0; private set
    var lastFps: Double? = null; private set
    var lostAtMs: Long? = null; private set          // wall-clock of the start of the absence (null = no absence)
    var downNotifiedAtMs: Long? = null; private set  // when "down" was reported (null = not reported)
    private var lastSavedAtMs: Long = -1L

    // Restore the persisted state: "lastSeen;lastFps;lostAt;downNotifiedAt".
    init {
        // Missing or unparsable fields fall back to 0 for lastSeen and null for the rest, so a
        // garbled record never throws.
        store.get(KEY)?.split(';')?.let { p ->
            lastSeenAtMs = p.getOrNull(0)?.toLongOrNull() ?: 0
            lastFps = p.getOrNull(1)?.toDoubleOrNull()
            lostAtMs = p.getOrNull(2)?.toLongOrNull()
            downNotifiedAtMs = p.getOrNull(3)?.toLongOrNull()
        }
        lastSavedAtMs = -1   // don't hold back the first tick's checkpoint
    }

    /**
     * Defaults to the previous checkpoint time, so saves made on a state change do not delay the
     * throttled checkpoint in onAlive.
     */
    private fun save(nowMs: Long = lastSavedAtMs) {
        lastSavedAtMs = nowMs
        store.put(KEY, "${lastSeenAtMs};${lastFps ?: ""};${lostAtMs ?: ""};${downNotifiedAtMs ?: ""}")
    }

    /** Whether an outage has been reported. */
    val isDown: Boolean get() = downNotifiedAtMs != null

    /**
     * A proof of life: clears any absence and reports recovery (only if "down" was reported).
     * The disk write happens on state changes and otherwise at most once per [CHECKPOINT_MS].
     */
    fun onAlive(nowMs: Long, fps: Double? = null): Change? {
        // Captured before both fields are cleared below; they decide the save and the Up result.
        val flipped = downNotifiedAtMs
        val lostAt = lostAtMs
        lastSeenAtMs = nowMs
        // A null or non-positive fps keeps the previous value.
        if (fps != null && fps > 0) lastFps = fps
        lostAtMs = null
        downNotifiedAtMs = null
        // Any transition is saved at once. Otherwise it saves at most every CHECKPOINT_MS: after a
        // save at 1_000_000, the next is at nowMs ≥ 1_300_000.
        if (flipped != null || lostAt != null || lastSavedAtMs < 0 || nowMs - lastSavedAtMs >= CHECKPOINT_MS) save(nowMs)
        // Downtime counts from the start of the absence, e.g. lost at 10_000 and alive at 100_000
        // gives Up(90_000).
        return if (flipped != null) Change.Up(nowMs - (lostAt ?: flipped)) else null
    }

    /**
     * Record the start of the absence. No state flip here: the first proof of life resets this
     * timestamp without the user ever seeing "down".
     */
    fun onLost(nowMs: Long) {
        // Only the first loss is recorded, so repeated onLost calls do not extend the grace.
        if (lostAtMs == null) {
            lostAtMs = nowMs
            save()
        }
    }

    /**
     * Called once per monitoring tick: "down" is reported only after the absence has lasted [graceMs].
     */
    fun check(nowMs: Long): Change? {
        val lostAt = lostAtMs ?: return null
        if (downNotifiedAtMs != null) return null   // already reported — silence until recovery
        // With graceMs 60_000 and a loss at 5_000, Down fires on the first tick with nowMs ≥
        // 65_000.
        if (nowMs - lostAt >= graceMs) {
            downNotifiedAtMs = nowMs
            save()
            // A lastSeenAtMs of 0 means nothing was ever seen, so it is reported as null.
            return Change.Down(if (lastSeenAtMs > 0) lastSeenAtMs else null, lastFps)
        }
        return null
    }

    /** How much time is left until the tick that'll declare the outage. */
    fun dueInMs(nowMs: Long): Long? {
        val lostAt = lostAtMs ?: return null
        // With graceMs 60_000, lost at 5_000 and now 20_000, this gives 45_000. Past the deadline
        // it gives 0, never a negative value.
        return if (downNotifiedAtMs != null) null else (lostAt + graceMs - nowMs).coerceAtLeast(0)
    }

    /** Clears the absence and the reported outage, silently; the next real absence will notify again. */
    fun reset() {
        // lastSeenAtMs and lastFps are kept.
        lostAtMs = null
        downNotifiedAtMs = null
        save()
    }

    companion object {
        const val KEY = "down"
        private const val CHECKPOINT_MS = 5 * 60 * 1000L
    }
}
