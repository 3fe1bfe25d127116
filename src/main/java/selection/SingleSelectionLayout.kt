/*
 * Implements SelectionLayout for a selection resting on one point: start, focus and anchor all
 * return the same info, and there are no inner points to visit. Crossing compares position against
 * crossLimit and defers to info only when the two are equal.
 */
package selection

private class SingleSelectionLayout(
    private val startHandle: Boolean,
    override val position: Int,
    override val crossLimit: Int,
    override val range: SelectionRange?,
    override val info: SelectionPoint
) : SelectionLayout {

    override fun getKind() = 1

    override fun isStartHandle() = startHandle

    override fun getStartPoint() = info

    override fun getFocus() = info

    /**
     * Example: with crossLimit 5, position 3 gives NOT_CROSSED and position 7 gives CROSSED.
     */
    override fun getCrossing() =
        if (position < crossLimit) { CrossingState.NOT_CROSSED }
        else if (position > crossLimit) { CrossingState.CROSSED }
        else { info.rawCrossing() }

    // A single selection has nothing to visit.
    override fun forEachInner(action: (SelectionPoint) -> Unit) {}

    override fun getAnchor() = info

    /**
     * Reports a difference whenever range is null, even against an otherwise identical layout.
     */
    override fun differsFrom(other: SelectionLayout?) =
        range == null ||
        other == null ||
        other !is SingleSelectionLayout ||
        position != other.position ||
        crossLimit != other.crossLimit ||
        isStartHandle() != other.isStartHandle() ||
        info.hasChangedFrom(other.info)

    override fun toString() = "SingleSelectionLayout(isStartHandle=${isStartHandle()}, crossed=${getCrossing()}, info=\n\t$info)"
}
