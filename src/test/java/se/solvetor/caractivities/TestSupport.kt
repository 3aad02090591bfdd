/*
 * Helpers shared by the tests: start the app as its users do and drive it through its views.
 */
package se.solvetor.caractivities

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.solvetor.caractivities.playback.PlaybackActivity
import se.solvetor.caractivities.selection.MainActivity

/** Launches MainActivity as after a new start of the process: MainActivity's static state is cleared first. */
fun launchApp(): MainActivity {
    MainActivity.selectedCarActivities = ArrayList()
    MainActivity.subGoals = ArrayList()
    MainActivity.totalTimeInMs = null
    MainActivity.ongoinActivity = null
    MainActivity.sharedFirebaseId = null
    MainActivity.lastFirebaseSync = 0L
    MainActivity.selectedCarActivitiesDragging = false
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs what the main looper has due within the next [ms] milliseconds: animations, refresh ticks, layout. */
fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The rows of a list as laid out on screen, in adapter order. */
fun RecyclerView.rows(): List<View> {
    idle()
    return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
}

/** The plan's activity rows, after the header row that leads the list. */
fun MainActivity.planRows() = findViewById<RecyclerView>(R.id.recycler_view).rows().drop(1)

/** The captions of the plan's activity rows, in order. */
fun MainActivity.planCaptions() = planRows().map { it.text(R.id.caption_activity) }

/** A value that MainActivity saved to its shared preferences. */
fun Activity.saved(key: String) = getSharedPreferences("OngoingActivities", Context.MODE_PRIVATE).getString(key, null)

fun MainActivity.subGoalRows() = findViewById<RecyclerView>(R.id.subgoalRecycledView).rows()

/** Adds a sub goal from the goals panel and steps it up to [quarters] quarters of an hour. */
fun MainActivity.addSubGoalAt(quarters: Int) {
    if (findViewById<View>(R.id.layoutGoals).visibility != View.VISIBLE) click(R.id.actionEditTrip)
    click(R.id.actionAddSubGoal)
    repeat(quarters) { subGoalRows().last().findViewById<View>(R.id.goal_inc).performClick() }
}

/** Opens the grid of activities if it is closed and taps the ones with these captions. */
fun MainActivity.pick(vararg captions: String) {
    if (findViewById<View>(R.id.layoutAvailable).visibility != View.VISIBLE) click(R.id.actionAddActivity)
    val grid = findViewById<RecyclerView>(R.id.available_activities)
    for (caption in captions) {
        grid.rows().single { it.text(R.id.caption) == caption }.performClick()
        idle()
    }
}

/** Taps the start control and opens the playback screen that it asked for. */
fun MainActivity.startTrip(): PlaybackActivity {
    click(R.id.actionTripStart)
    val intent = shadowOf(this).nextStartedActivity
    return Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
}
