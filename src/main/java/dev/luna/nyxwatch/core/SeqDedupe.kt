package dev.luna.nyxwatch.core

/** Event `seq` de-dupe, persisted in [store]. */
class SeqDedupe(private val store: KeyValueStore, private val capacity: Int = 512) {
    /**
     * mutableSetOf keeps insertion order, so first() is the oldest entry and lastOrNull() the
     * newest.
     */
    private val recent = mutableSetOf<Long>()
    var lastSeq: Long = -1
        private set

    init { restore() }

    private fun restore() {
        val parts = store.get(KEY)?.split(';') ?: return
        // An unparsable watermark falls back to -1, meaning no history.
        lastSeq = parts.getOrNull(0)?.toLongOrNull() ?: -1
        parts.getOrNull(1)?.split(',')?.mapNotNull { it.toLongOrNull() }?.forEach { recent += it }
    }

    private fun save() {
        // The stored form is "lastSeq;a,b,c" in insertion order, so oldest-first eviction survives
        // a restore.
        store.put(KEY, "$lastSeq;${recent.joinToString(",")}")
    }

    /** Accept `seq` unless it is a recently seen duplicate. Once [recent] is full, a seq below the most
     *  recently added one is rejected. `persist=false` skips saving. */
    fun accept(seq: Long, persist: Boolean = true): Boolean {
        if (seq in recent) return false
        // When the set is full, an unseen seq is still rejected if it is below the newest entry.
        // For example, with 900 added last, 850 is refused.
        if (recent.size >= capacity && seq < (recent.lastOrNull() ?: Long.MIN_VALUE)) return false
        recent += seq
        // Evicts oldest entries first.
        while (recent.size > capacity) recent.remove(recent.first())
        if (seq > lastSeq) lastSeq = seq
        if (persist) save()
        return true
    }

    /** Advance the watermark without marking every skipped seq as seen. */
    fun advanceTo(seq: Long) {
        // The watermark only moves forward, and recent is left untouched.
        if (seq > lastSeq) {
            lastSeq = seq
            save()
        }
    }

    /** Force the watermark to [baseline] and drop the de-dupe set. */
    fun reset(baseline: Long) {
        recent.clear()
        // Unlike advanceTo, this can move the watermark backwards.
        lastSeq = baseline
        save()
    }

    /** True once a watermark has been recorded. */
    val hasHistory: Boolean get() = lastSeq >= 0

    companion object { const val KEY = "dedupe" }
}
