package selection

/** Where a selection's handles stand; [SingleSelectionLayout] is the one-point form. */
internal interface SelectionLayout {
    val position: Int
    val crossLimit: Int
    val range: SelectionRange?
    val info: SelectionPoint

    fun getKind(): Int
    fun isStartHandle(): Boolean
    fun getStartPoint(): SelectionPoint
    fun getFocus(): SelectionPoint
    fun getCrossing(): CrossingState
    fun forEachInner(action: (SelectionPoint) -> Unit)
    fun getAnchor(): SelectionPoint
    fun differsFrom(other: SelectionLayout?): Boolean
}

/** The selected range a layout was built from. */
internal interface SelectionRange

/** One selectable point of a layout. */
internal interface SelectionPoint {
    fun rawCrossing(): CrossingState
    fun hasChangedFrom(other: SelectionPoint): Boolean
}

/** Whether the selection's start lies after its end. */
internal enum class CrossingState { CROSSED, NOT_CROSSED }
