/*
 * Tests the trip clock of OngoinActivity on its own, with no screen involved. It checks which
 * activity runs at a given moment, how much time is left, how paused time is left out, and when a
 * trip counts as over. Every trip comes from trip(), and every moment passed in reads as
 * milliseconds since the trip began.
 */
package se.solvetor.caractivities

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.solvetor.caractivities.selection.MainActivity

@RunWith(RobolectricTestRunner::class)
class OngoinActivityTest {
    private val minute = 60_000L

    /**
     * Each vararg becomes one activity of that many minutes, with ids 0, 1 and so on, so trip(30,
     * 30) is an hour long.
     */
    private fun trip(vararg minutes: Int) = OngoinActivity(0, 0L, minutes.mapIndexed { i, m ->
        SelectedCarActivity(i, 0, "activity $i", m.toDuration(DurationUnit.MINUTES))
    })

    @Before
    fun noTotalGoal() {
        // The last test sets this static total goal, and isOver and getDurationLeft answer
        // differently once it is set, so it is cleared before every test.
        MainActivity.totalTimeInMs = null
    }

    @Test
    fun activityAndTimeLeftAtAMoment() {
        val trip = trip(30, 30)
        // At exactly 30 minutes the first activity still runs, and any moment past the end stays
        // on the last index.
        assertEquals(0, trip.getActivityIndex(30 * minute))
        assertEquals(1, trip.getActivityIndex(45 * minute))
        assertEquals(1, trip.getActivityIndex(500 * minute))
        // 45 minutes in is 15 minutes into the second activity, so 15:00 is left; 28.5 minutes
        // leaves 1:30 of the first, with unpadded minutes.
        assertEquals("15:00", trip.getDurationLeft(45 * minute))
        assertEquals("1:30", trip.getDurationLeft(28 * minute + 30_000L))
    }

    @Test
    fun pausedTimeStandsStillAndIsLeftOutAfterResuming() {
        val trip = trip(30)
        trip.pause(10 * minute)
        // While paused, elapsed time stays at the 10 minutes reached when the pause began.
        assertEquals(10 * minute, trip.getMsSinceStart(25 * minute))
        trip.unpause(25 * minute)
        // The 15 paused minutes are dropped after resuming: 27 − 15 = 12.
        assertEquals(12 * minute, trip.getMsSinceStart(27 * minute))
    }

    @Test
    fun overAfterTheActivitiesOrAfterTheTotalGoal() {
        val trip = trip(30, 30)
        assertFalse(trip.isOver(60 * minute))
        // The trip ends at 60 minutes inclusive and is over one millisecond later.
        assertTrue(trip.isOver(60 * minute + 1))

        MainActivity.totalTimeInMs = 90 * minute
        assertTrue(trip.isOutOfActivities(70 * minute))
        // With a 90-minute total goal, 70 minutes is past both activities but not over, and the
        // time left counts toward the goal: 90 − 70 = 20:00.
        assertFalse(trip.isOver(70 * minute))
        assertEquals("20:00", trip.getDurationLeft(70 * minute))
        assertTrue(trip.isOver(90 * minute + 1))
    }
}
