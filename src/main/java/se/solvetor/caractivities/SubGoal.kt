package se.solvetor.caractivities

/**
 * @param goalTimeInMs Time from start at which the goal is set.
 */
data class SubGoal(val id: Int, var goalTimeInMs: Long, val colorId: Int, var caption: String = "")
