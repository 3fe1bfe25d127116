/*
 * Lazily maps each source element through transformer when an iterator pulls it; each iterator()
 * call starts a new pass.
 */
package db

internal class MappingSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {

    override fun iterator(): Iterator<R> = MappingIterator()

    inner class MappingIterator : Iterator<R> {

        private val iterator = sequence.iterator()

        override fun hasNext() = iterator.hasNext()

        override fun next(): R = transformer(iterator.next())

    }

    /**
     * Passes on the raw source and transformer, not this sequence.
     */
    fun <E> flatMap(iterator: (R) -> Iterator<E>): Sequence<E> = FlatteningSequence(sequence, transformer, iterator)
}
