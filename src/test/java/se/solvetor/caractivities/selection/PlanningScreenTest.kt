/*
 * Tests the planning screen through its views and its shared static state in MainActivity. The
 * plan list, whose first row is a header, shows the picked activities with their offsets and start
 * times. The goals panel holds the total goal row and the sub goal list. Rows are reordered by a
 * touch drag handed to the list's ItemTouchHelper. The start control shows the start label or the
 * return label depending on whether a trip is running. Restoring is checked by calling saveState
 * and then launchApp, which clears the static state, so the next screen has only the saved
 * preferences to go on.
 */
package se.solvetor.caractivities.selection

import android.os.SystemClock
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import se.solvetor.caractivities.R
import se.solvetor.caractivities.click
import se.solvetor.caractivities.idle
import se.solvetor.caractivities.launchApp
import se.solvetor.caractivities.pick
import se.solvetor.caractivities.planCaptions
import se.solvetor.caractivities.planRows
import se.solvetor.caractivities.playback.PlaybackActivity
import se.solvetor.caractivities.rows
import se.solvetor.caractivities.saved
import se.solvetor.caractivities.subGoalRows
import se.solvetor.caractivities.text

@RunWith(RobolectricTestRunner::class)
class PlanningScreenTest {
    /**
     * The total goal row is the first child of its wrapper layout.
     */
    private fun MainActivity.totalRow() = findViewById<LinearLayout>(R.id.layoutTotalGoalWrapper).getChildAt(0)

    /**
     * The cast fails the test if the latest dialog is not an AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun launchShowsAnEmptyPlanWithTheStartLabel() {
        val app = launchApp()
        assertEquals(emptyList<String>(), app.planCaptions())
        // With nothing picked the plan length reads 0:00.
        assertEquals("0:00", app.text(R.id.actionEditTrip))
        assertEquals("Start trip", app.text(R.id.textViewTrip))
    }

    @Test
    fun pickedActivitiesAreListedWithOffsetAndStartTime() {
        val app = launchApp()
        app.click(R.id.actionAddActivity)
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.layoutAvailable).visibility)
        // The grid offers eight activities to pick from.
        assertEquals(8, app.findViewById<RecyclerView>(R.id.available_activities).rows().size)

        // The clock is read before and after picking, so each expected HH:mm start time matches
        // one of the two readings even if the minute changes in between.
        val before = System.currentTimeMillis()
        app.pick("Listen", "Read")
        val after = System.currentTimeMillis()

        val rows = app.planRows()
        assertEquals(listOf("Listen", "Read"), rows.map { it.text(R.id.caption_activity) })
        assertEquals(listOf("in 0h 00m", "in 0h 30m"), rows.map { it.text(R.id.caption_offset) })
        rows.forEachIndexed { i, row ->
            val offset = i * 30 * 60_000L
            val expected = setOf(before, after).map { DateFormat.format("HH:mm", Date(it + offset)).toString() }
            assertTrue(row.text(R.id.caption_time) in expected)
        }
        // The plan length is the sum of the two 30-minute activities.
        assertEquals("1:00", app.text(R.id.actionEditTrip))
    }

    @Test
    fun removingAnActivityShortensThePlanAndTheLastOneDropsTheTrip() {
        val app = launchApp()
        app.pick("Listen", "Read")
        // The remover on row 0 takes out Listen, leaving Read and 0:30.
        app.planRows()[0].findViewById<View>(R.id.remover).performClick()
        assertEquals(listOf("Read"), app.planCaptions())
        assertEquals("0:30", app.text(R.id.actionEditTrip))

        app.click(R.id.actionTripStart)
        assertEquals("Return to trip", app.text(R.id.textViewTrip))
        // With a trip running, removing the last activity also drops the trip, and the label goes
        // back to the start label.
        app.planRows()[0].findViewById<View>(R.id.remover).performClick()
        assertEquals(emptyList<String>(), app.planCaptions())
        assertNull(MainActivity.ongoinActivity)
        assertEquals("Start trip", app.text(R.id.textViewTrip))
    }

    /** Drags the plan row at adapter position [from] by touch until its top is [overshoot] pixels above the row at [onto]. */
    private fun MainActivity.drag(from: Int, onto: Int, overshoot: Int = 1) {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        // Laying the list out first makes the view holders exist before they are looked up below.
        list.rows()
        // ItemTouchHelper attaches itself to the list as an item decoration, so it is found among
        // them, and exactly one is expected.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }
            .filterIsInstance<ItemTouchHelper>().single()
        val dragged = list.findViewHolderForAdapterPosition(from)!!.itemView
        val above = list.findViewHolderForAdapterPosition(onto)!!.itemView
        val x = dragged.width / 2f
        var y = dragged.top + dragged.height / 2f
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int) = list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))

        // The down event comes first so the helper has a pointer to follow once startDrag is
        // called.
        touch(MotionEvent.ACTION_DOWN)
        helper.startDrag(list.getChildViewHolder(dragged))
        // y moves up by the gap between the two rows' tops plus the overshoot, so the dragged
        // row's top ends overshoot pixels above the target row. A negative overshoot moves it
        // further down instead.
        y -= dragged.top - above.top + overshoot
        repeat(2) { touch(MotionEvent.ACTION_MOVE) }
        touch(MotionEvent.ACTION_UP)
        // Runs the animation that settles the dropped row.
        idle(1000)
    }

    @Test
    fun draggingARowUpSwapsItInThePlanAndSavesTheOrder() {
        val app = launchApp()
        app.pick("Listen", "Read")
        // Position 0 is the header, so positions 2 and 1 are Read and Listen.
        app.drag(2, 1)

        // The swap shows in the static list, on screen and in the saved JSON, where Read now comes
        // before Listen.
        assertEquals(listOf("Read", "Listen"), MainActivity.selectedCarActivities.map { it.caption })
        assertEquals(listOf("Read", "Listen"), app.planCaptions())
        val saved = app.saved("selectedCarActivities")!!
        assertTrue(saved.indexOf("Read") < saved.indexOf("Listen"))
    }

    @Test
    fun draggingOntoOrWithTheHeaderKeepsTheOrder() {
        val app = launchApp()
        app.pick("Listen", "Read")
        // Half a row past the header, as when a row dragged to the top overshoots.
        app.drag(1, 0, app.planRows()[0].height / 2)
        // The header itself, held and dragged down past the first row.
        app.drag(0, 1, -app.planRows()[0].height)

        // Neither dropping a row onto the header nor dragging the header itself changes the order.
        assertEquals(listOf("Listen", "Read"), MainActivity.selectedCarActivities.map { it.caption })
        assertEquals(listOf("Listen", "Read"), app.planCaptions())
    }

    @Test
    fun totalGoalStepsByFifteenMinutesAndNeverBelowZero() {
        val app = launchApp()
        app.pick("Listen", "Read")
        app.click(R.id.actionEditTrip)
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.layoutGoals).visibility)
        val total = app.totalRow()

        total.findViewById<View>(R.id.goal_inc).performClick()
        assertEquals("1:15", total.text(R.id.goal_time))
        assertEquals("1:15", app.text(R.id.actionEditTrip))
        total.findViewById<View>(R.id.goal_dec).performClick()
        assertEquals("1:00", app.text(R.id.actionEditTrip))
        repeat(6) { total.findViewById<View>(R.id.goal_dec).performClick() }
        assertEquals("0:00", total.text(R.id.goal_time))
        assertEquals(0L, MainActivity.totalTimeInMs)
    }

    @Test
    fun subGoalsAreAddedSteppedAndRemoved() {
        val app = launchApp()
        app.click(R.id.actionEditTrip)
        app.click(R.id.actionAddSubGoal)
        var row = app.subGoalRows().single()
        assertEquals("0:00", row.text(R.id.goal_time))

        row.findViewById<View>(R.id.goal_inc).performClick()
        row = app.subGoalRows().single()
        assertEquals("0:15", row.text(R.id.goal_time))
        repeat(2) { app.subGoalRows().single().findViewById<View>(R.id.goal_dec).performClick() }
        row = app.subGoalRows().single()
        assertEquals("0:00", row.text(R.id.goal_time))

        row.findViewById<View>(R.id.goal_remover).performClick()
        assertEquals(0, app.subGoalRows().size)
        assertEquals(0, MainActivity.subGoals.size)
    }

    @Test
    fun startingATripOpensPlaybackAndHidesActivitiesAlreadyOver() {
        val app = launchApp()
        app.pick("Listen", "Read")
        app.click(R.id.actionTripStart)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, started.component!!.className)
        assertEquals("Return to trip", app.text(R.id.textViewTrip))

        MainActivity.ongoinActivity!!.playbackStartMs -= 31 * 60_000L
        idle(1000)
        assertEquals(listOf("Read"), app.planCaptions())
        assertEquals("Ongoing", app.planRows()[0].text(R.id.caption_offset))
    }

    @Test
    fun startingWithNothingToPlayShowsHelpInstead() {
        val app = launchApp()
        app.click(R.id.actionTripStart)
        val help = latestAlert()
        assertTrue(help.isShowing)
        assertEquals(app.getString(R.string.help_no_act_head), help.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(MainActivity.ongoinActivity)
    }

    @Test
    fun resetAsksFirstAndClearsOnlyOnOk() {
        val app = launchApp()
        app.pick("Listen")
        app.click(R.id.actionEditTrip)
        app.click(R.id.actionAddSubGoal)
        app.totalRow().findViewById<View>(R.id.goal_inc).performClick()
        app.click(R.id.actionTripStart)

        app.click(R.id.actionReset)
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("Listen"), app.planCaptions())
        assertNotNull(MainActivity.ongoinActivity)

        app.click(R.id.actionReset)
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<String>(), app.planCaptions())
        assertEquals(0, app.findViewById<RecyclerView>(R.id.subgoalRecycledView).childCount)
        assertNull(MainActivity.totalTimeInMs)
        assertNull(MainActivity.ongoinActivity)
        assertEquals("0:00", app.text(R.id.actionEditTrip))
        assertEquals("Start trip", app.text(R.id.textViewTrip))
    }

    @Test
    fun aNewLaunchRestoresThePlanGoalsAndATripPastItsActivitiesButWithinTheTotalGoal() {
        val first = launchApp()
        first.pick("Listen", "Read")
        first.click(R.id.actionEditTrip)
        first.totalRow().findViewById<View>(R.id.goal_inc).performClick()
        first.click(R.id.actionAddSubGoal)
        first.subGoalRows().single().findViewById<View>(R.id.goal_inc).performClick()
        first.click(R.id.actionTripStart)
        MainActivity.ongoinActivity!!.playbackStartMs -= 65 * 60_000L
        first.saveState()

        val app = launchApp()
        // Both activities are over, so the plan hides them.
        assertEquals(listOf("Listen", "Read"), MainActivity.selectedCarActivities.map { it.caption })
        assertEquals(emptyList<String>(), app.planCaptions())
        assertEquals("1:15", app.text(R.id.actionEditTrip))
        app.click(R.id.actionEditTrip)
        assertEquals(listOf("0:15"), app.subGoalRows().map { it.text(R.id.goal_time) })
        assertNotNull(MainActivity.ongoinActivity)
        assertEquals("Return to trip", app.text(R.id.textViewTrip))
    }

    @Test
    fun aStoredTripThatIsOverIsDroppedOnLaunch() {
        val first = launchApp()
        first.pick("Listen")
        first.click(R.id.actionTripStart)
        MainActivity.ongoinActivity!!.playbackStartMs -= 2 * 60 * 60_000L
        first.saveState()

        val app = launchApp()
        assertEquals(listOf("Listen"), app.planCaptions())
        assertNull(MainActivity.ongoinActivity)
        assertEquals("Start trip", app.text(R.id.textViewTrip))
    }
}
