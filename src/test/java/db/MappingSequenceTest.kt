/*
 * Checks that flatMap chains each mapped value's iterator: 10 gives [10], 20 gives [20, 21], 0
 * gives nothing, 30 gives [30, 31, 32].
 */
package db

import org.junit.Assert.assertEquals
import org.junit.Test

class MappingSequenceTest {
  @Test
  fun flatMapFlattensTheMappedIterators() {
    val mapped = MappingSequence(sequenceOf(1, 2, 0, 3)) { it * 10 }
    val flat = mapped.flatMap { n -> List(n / 10) { n + it }.iterator() }
    assertEquals(listOf(10, 20, 21, 30, 31, 32), flat.toList())
  }
}
