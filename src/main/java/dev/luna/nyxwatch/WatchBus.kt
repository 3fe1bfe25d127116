package dev.luna.nyxwatch

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide watch state. Listeners fire on the thread that calls [update].
 */
object WatchBus {
    @Volatile var snapshot: WatchSnapshot = WatchSnapshot()
        private set
    private val listeners = CopyOnWriteArrayList<(WatchSnapshot) -> Unit>()

    fun addListener(l: (WatchSnapshot) -> Unit) = listeners.add(l)
    fun removeListener(l: (WatchSnapshot) -> Unit) = listeners.remove(l)

    fun update(transform: (WatchSnapshot) -> WatchSnapshot) {
        // Transform runs under the lock, so concurrent updates apply one at a time; listeners run
        // outside it.
        val next = synchronized(this) {
            val n = transform(snapshot)
            // Returns from update itself, so an unchanged snapshot notifies no one.
            if (n == snapshot) return
            snapshot = n
            n
        }
        // A failing listener must not keep the others from being notified.
        listeners.forEach {
            try {
                it(next)
            } catch (e: Exception) {
            }
        }
    }
}
