/*
 * Tracks playback through a list of selected activities and maps a moment in time to the current
 * activity and the time it has left. Every time query goes through getMsSinceStart, which takes
 * away the start time and all paused time. Calls to pause and unpause must come in pairs, because
 * unpause subtracts pauseStartMs. A total time set on MainActivity overrides the summed durations
 * when deciding whether playback is over and how much time is left after the last activity.
 */
package se.solvetor.caractivities

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import se.solvetor.caractivities.selection.MainActivity

data class OngoinActivity(
    /** Where in [selectedCarActivities] the ongoing activity is located. */
    var activityIndex : Int,
    /** When playback mode started. */
    var playbackStartMs: Long,
    var selectedCarActivities: List<SelectedCarActivity>,
) {
    /** When *currently* paused, otherwise 0. */
    var pauseStartMs: Long = 0
    /** Total time (since playbackStartMs) paused. */
    var totalPaused: Long = 0

    fun pause(timeMs: Long) {
        pauseStartMs = timeMs
    }

    /**
     * The pause length is added to totalPaused. Resetting pauseStartMs to 0 marks playback as
     * running again for getMsSinceStart.
     */
    fun unpause(timeMs: Long) {
        totalPaused += timeMs - pauseStartMs
        pauseStartMs = 0
    }

    /**
     * Subtracts each duration in turn until the remainder fits. With durations of 30 and 30
     * minutes and 45 minutes elapsed, 45 > 30 leaves 15, so the result is index 1. Because the
     * test is strict, exactly 30 minutes still returns index 0. Past the end it returns the last
     * index. It needs a non-empty list.
     */
    fun getActivityIndex(timeMs: Long): Int {
        var ms = getMsSinceStart(timeMs)
        var i = 0
        while (ms > selectedCarActivities[i].duration.inWholeMilliseconds) {
            ms -= selectedCarActivities[i].duration.inWholeMilliseconds
            ++i
            if (i >= selectedCarActivities.size) return i - 1
        }
        return i
    }

    fun getActivity(timeMs: Long): SelectedCarActivity? {
        // Returning early here keeps getActivityIndex from indexing an empty list.
        if ( selectedCarActivities.isEmpty() ) return null
        val activityIndex = getActivityIndex(timeMs)
        return selectedCarActivities[activityIndex]
    }

    /**
     * Returns how much time there is left of the activity, a [Duration].
     */
    fun getDurationLeftNum(timeMs: Long): Duration {
        var ms = getMsSinceStart(timeMs)
        if (isOutOfActivities(timeMs)) {
            // Once every activity has run, the remaining time is measured against the overall
            // total, or against 0 when no total is set.
            return ((MainActivity.totalTimeInMs ?: 0L) - ms).toDuration(DurationUnit.MILLISECONDS)
        }
        var i = 0
        while (ms > selectedCarActivities[i].duration.inWholeMilliseconds) {
            ms -= selectedCarActivities[i].duration.inWholeMilliseconds
            ++i
        }
        return selectedCarActivities[i].duration - ms.toDuration(DurationUnit.MILLISECONDS)
    }

    /**
     * Minutes:SS
     */
    fun getDurationLeft(timeMs: Long): String {
        val duration = getDurationLeftNum(timeMs)
        // The minutes are whole minutes and are not capped at 59, so 90 seconds gives "1:30".
        return duration.toComponents { minutes, seconds, _ ->
            "$minutes:${String.format("%02d", seconds)}"
        }
    }

    fun isOver(timeMs: Long): Boolean {
        return getMsSinceStart(timeMs) > getMsTotal()
    }

    fun isOutOfActivities(timeMs: Long) : Boolean {
        val ms = getMsSinceStart(timeMs)
        return ms >= selectedCarActivities.map { it.duration.inWholeMilliseconds }.sum()
    }

    fun getMsSinceStart(timeMs: Long): Long {
        val r = timeMs - playbackStartMs - totalPaused
        // While paused, time is frozen at the pause moment. With a start of 0, a pause at 10000
        // and a current time of 15000, r is 15000 and the result is 15000 - 5000 = 10000.
        return if (pauseStartMs > 0)
            r + (pauseStartMs - timeMs)
        else r
    }

    /**
     * Returns the total time from [MainActivity.totalTimeInMs] if set, otherwise summed from the activities.
     */
    fun getMsTotal(): Long {
        return MainActivity.totalTimeInMs
            ?: selectedCarActivities.map { it.duration.inWholeMilliseconds }.sum()
    }
}
