package app.raltavik.domain

/** Pure state of one co-played loop. */
class LoopSession(
    val kind: LoopKind,
    val target: Int = kind.minTurns,
    /** Where the loop came from, "auto" by default. */
    val source: String = "auto",
) {
    var turnsCompleted: Int = 0
        private set

    var isClosed: Boolean = false
        private set

    /**
     * A target of 0 or less is complete from the start, so onTurn never counts a turn.
     */
    val isComplete: Boolean get() = turnsCompleted >= target

    /** Registers one turn. Ignored past the goal and once closed.
     *  Returns true once the goal is reached. */
    fun onTurn(): Boolean {
        // The count never exceeds target.
        if (!isClosed && !isComplete) turnsCompleted++
        return isComplete
    }

    /** Closes the loop and returns how many turns were completed. */
    fun finish(): Int {
        // finish may be called again; it keeps the count and returns the same value.
        isClosed = true
        return turnsCompleted
    }
}
