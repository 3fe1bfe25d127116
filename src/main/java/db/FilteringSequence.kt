package db

internal class FilteringSequence<T>(
    private val sequence: Sequence<T>,
    private val predicate: (T) -> Boolean
) : Sequence<T> {

    override fun iterator(): Iterator<T> = FilterIterator()

    /**
     * Yields the elements of the underlying sequence that match the predicate.
     */
    private inner class FilterIterator : Iterator<T> {
        private val iterator = sequence.iterator()

        // -1 means the next element has not been fetched yet; 0 is final, so advance() never runs
        // again once the sequence ends.
        private var state = -1 // -1 for unknown, 0 for no next element, 1 for pending
        private var nextValue: T? = null // calculated next element

        /** Take the next matching element of the underlying iterator; stop the sequence if none is left. */
        private fun advance() {
            while (iterator.hasNext()) {
                val o = iterator.next()
                if (predicate(o)) {
                    nextValue = o
                    state = 1
                    return
                }
            }

            // Non-matching elements are skipped; only the end of the underlying sequence ends this one.
            state = 0
        }

        /**
         * Returns `true` if there is at least one element left and said element matches
         * the predicate. The element will be stored in [nextValue] and [state] is set
         * to 1, otherwise [state] is set to 0.
         */
        override fun hasNext(): Boolean {
            if (state == -1) advance()
            return state == 1
        }

        /**
         * Returns the pending element, or throws [NoSuchElementException] if there is none.
         */
        override fun next(): T {
            if (state == -1) advance()

            if (state == 0) throw NoSuchElementException()
            val r = nextValue

            // Clean next to avoid keeping reference on yielded instance
            nextValue = null
            // Back to -1 so the following hasNext() or next() pulls a fresh element.
            state = -1

            // The cast relies on state, not nullness, to signal presence, since T itself may be
            // nullable.
            @Suppress("UNCHECKED_CAST")
            return r as T
        }
    }
}
