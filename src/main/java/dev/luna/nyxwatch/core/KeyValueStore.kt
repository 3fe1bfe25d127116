package dev.luna.nyxwatch.core

/**
 * A minimal string KV-store the core writes its persistent state into. A null value removes the key;
 * tests use [MemoryStore].
 */
interface KeyValueStore {
    /**
     * Returns null when the key is absent. DownTracker treats that as no saved state.
     */
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
