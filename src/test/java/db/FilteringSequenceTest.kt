/*
 * Checks that FilteringSequence keeps matches coming after a rejected element.
 */
package db

import org.junit.Assert.assertEquals
import org.junit.Test

class FilteringSequenceTest {
  @Test
  fun filterKeepsMatchesAfterANonMatch() {
    val even = FilteringSequence(sequenceOf(2, 3, 4, 5, 6)) { it % 2 == 0 }
    assertEquals(listOf(2, 4, 6), even.toList())
  }
}
