package db

/**
 * Maps each element of [sequence] with [transformer], then yields every element of the iterator
 * that [iterator] gives for the mapped value, in order.
 */
internal class FlatteningSequence<T, R, E>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R,
    private val iterator: (R) -> Iterator<E>
) : Sequence<E> {

    override fun iterator(): Iterator<E> = object : Iterator<E> {
        private val outer = sequence.iterator()
        private var inner: Iterator<E>? = null

        /** Moves to the next non-empty inner iterator; false once the source is used up. */
        private fun ensureInner(): Boolean {
            while (inner?.hasNext() != true) {
                if (!outer.hasNext()) return false
                inner = iterator(transformer(outer.next()))
            }
            return true
        }

        override fun hasNext(): Boolean = ensureInner()

        override fun next(): E {
            if (!ensureInner()) throw NoSuchElementException()
            return inner!!.next()
        }
    }
}
