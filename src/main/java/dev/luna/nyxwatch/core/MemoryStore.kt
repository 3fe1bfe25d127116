package dev.luna.nyxwatch.core

/** A KeyValueStore on a HashMap — for tests of components that are given a store. */
class MemoryStore : KeyValueStore {
    /**
     * Public so tests can seed and inspect the stored state.
     */
    val map = HashMap<String, String>()
    override fun get(key: String): String? = map[key]
    override fun put(key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = value
    }
}
