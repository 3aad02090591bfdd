/*
 * Drives the full-screen playback view of the ongoing activity sequence held in
 * MainActivity.ongoinActivity. onResume loads the sub-goals and starts a one-second Handler loop
 * that calls updateState, which redraws the current icon, the remaining time, the progress bar and
 * the upcoming icons. Pause, unpause, fast-forward and the D-pad keys change the shared sequence,
 * save through MainActivity.myStaticSelf and redraw at once. The timestamps iconsUpdatedTs and
 * pauseUpdatedTs are compared with MainActivity.lastFirebaseSync so that remote changes also
 * refresh the icons and the pause state.
 */
package se.solvetor.caractivities.playback

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import se.solvetor.caractivities.R
import se.solvetor.caractivities.SubGoal
import se.solvetor.caractivities.selection.MainActivity
import kotlin.math.min

class PlaybackActivity : AppCompatActivity() {
    /**
     * Drives the one-second refresh loop; onPause sets it to null so the running Runnable stops
     * reposting itself after its next tick.
     */
    var h: Handler? = Handler()
    lateinit var subGoalsAdapter: OngoingSubGoalAdapter
    var subGoals = arrayListOf<SubGoal>()

    /**
     * Index of the activity whose upcoming icons are on screen; nextIcons rebuilds the row only
     * when this differs from the current index or a sync is newer.
     */
    var ongoingIndex: Int? = null
    var iconsUpdatedTs = 0L
    var pauseUpdatedTs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback)

        subGoalsAdapter = OngoingSubGoalAdapter(this@PlaybackActivity)

        findViewById<RecyclerView>(R.id.subGoalProgressBarWrapper)?.layoutManager =
            LinearLayoutManager(this@PlaybackActivity, LinearLayoutManager.VERTICAL, false)
        // The adapter is given this same subGoals list, which onResume refills in place and then
        // signals with notifyDataSetChanged.
        findViewById<RecyclerView>(R.id.subGoalProgressBarWrapper)?.adapter = subGoalsAdapter
        subGoalsAdapter.submitList(subGoals)

        updateState()
    }

    override fun onResume() {
        super.onResume()
        Log.d("PlaybackAct", "PlaybackActivity.onResume")

        subGoals.clear()
        subGoals.addAll(MainActivity.subGoals)

        var index = 0
        for (subGoal in subGoals) {
            index++
            subGoal.caption = resources.getString(R.string.pre_subgoal) + " $index"
        }

        val now = System.currentTimeMillis()
        // Drops sub-goals whose goal time has already passed; with no ongoing activity the elapsed
        // time counts as 0, so none are dropped.
        subGoals.removeIf {
            it.goalTimeInMs < (MainActivity.ongoinActivity?.getMsSinceStart(now) ?: 0L)
        }
        subGoalsAdapter.notifyDataSetChanged()

        if (subGoals.isEmpty()) {
            findViewById<RecyclerView>(R.id.subGoalProgressBarWrapper)?.visibility = View.GONE
        }

        if (MainActivity.ongoinActivity?.pauseStartMs != 0L) show_paused(null)

        h = Handler()
        h?.postDelayed(object : Runnable {
            override fun run() {
                updateState()
                h?.postDelayed(this, 1000)
            }
        }, 1000)
    }

    override fun onPause() {
        super.onPause()
        h = null
    }


    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                MainActivity.ongoinActivity?.let {
                    // Moving the start 300000 ms (5 minutes) earlier makes 5 more minutes count as
                    // elapsed, which skips ahead; D-pad up does the reverse. Both keys are
                    // consumed even without an ongoing activity.
                    it.playbackStartMs -= 1000L * 60 * 5
                    MainActivity.myStaticSelf.saveState()
                    updateState()
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                MainActivity.ongoinActivity?.let {
                    it.playbackStartMs += 1000L * 60 * 5
                    MainActivity.myStaticSelf.saveState()
                    updateState()
                }
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    fun pause(view: View) {
        val now = System.currentTimeMillis()
        MainActivity.ongoinActivity?.pause(now)
        MainActivity.myStaticSelf.saveState()

        show_paused(view)
    }

    fun unpause(view: View) {
        val now = System.currentTimeMillis()
        MainActivity.ongoinActivity?.unpause(now)
        MainActivity.myStaticSelf.saveState()


        hide_paused(view)

    }

    fun togglePause(view: View) {
        // A pauseStartMs of 0 means the sequence is running.
        if (MainActivity.ongoinActivity?.pauseStartMs == 0L) pause(view)
        else unpause(view)

        // Setting this one second ahead stops updateState from redrawing the pause state because
        // of a sync that arrives within the next second, so the toggle is not undone by its own
        // save.
        pauseUpdatedTs = System.currentTimeMillis() + 1000
    }

    fun show_paused(view: View?) {
        val buttonOld = findViewById<ImageView>(R.id.pauseButton)
        // Cross-fades from the pause icon to the play icon with a half turn, then removes the old
        // icon from the layout once it is invisible.
        buttonOld.animate().rotationBy(180f).alpha(0f).withEndAction { buttonOld.visibility = View.GONE }

        val buttonNew = findViewById<ImageView>(R.id.playButton)
        buttonNew.alpha = 0f
        buttonNew.visibility = View.VISIBLE
        buttonNew.rotation = -180f
        buttonNew.animate().rotationBy(180f).alpha(1f)

        val ff = findViewById<ConstraintLayout>(R.id.layoutFF)
        if (ff != null) {
            ff.alpha = 0f
            ff.visibility = View.VISIBLE
            // Moving x left by 120 px and animating translationX back to 0 slides the fast-forward
            // frame in from the left.
            ff.x -= 120
            ff.animate().alpha(1f).translationX(0f)
        }
    }

    fun hide_paused(view: View?) {
        findViewById<ImageView>(R.id.playButton).animate().rotationBy(-180f)
            .alpha(0f).withEndAction {
                findViewById<ImageView>(R.id.playButton).visibility = View.GONE
            }
        findViewById<ImageView>(R.id.pauseButton).alpha = 0f
        findViewById<ImageView>(R.id.pauseButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.pauseButton).rotation = 180f
        findViewById<ImageView>(R.id.pauseButton).animate().rotationBy(-180f)
            .alpha(1f)

        val fast_forward_frame = findViewById<ConstraintLayout>(R.id.layoutFF)
        // Slides the frame 120 px left while fading it, then removes it from the layout, which
        // mirrors show_paused.
        fast_forward_frame?.animate()?.alpha(0f)?.translationX(-120f)?.withEndAction {
            findViewById<ConstraintLayout>(R.id.layoutFF).visibility = View.GONE
        }

    }

    fun back(view: View?) {
        MainActivity.myStaticSelf.saveState()
        finish()
    }

    fun fastForward(view: View) {
        val now = System.currentTimeMillis()

        MainActivity.ongoinActivity?.apply {
            getActivity(now)
            val duration = getDurationLeftNum(now)
            // Moving the start back by the time left in the current activity, plus 1 s, puts now
            // inside the next activity.
            playbackStartMs -= duration.inWholeMilliseconds + 1000  // add 1s to get into the next
        }
        MainActivity.myStaticSelf.saveState()
        updateState()
    }

    fun updateState() {

        val now = System.currentTimeMillis()
        val activity = MainActivity.ongoinActivity?.getActivity(now)

        // This is true when no activity is ongoing or the sequence has ended, and in both cases
        // the screen closes.
        if (MainActivity.ongoinActivity?.isOver(now) != false) {
            MainActivity.ongoinActivity = null
            finish()
        }

        // A sync newer than the last pause redraw means the pause state may have changed remotely.
        if (MainActivity.lastFirebaseSync > pauseUpdatedTs) {
            if (MainActivity.ongoinActivity?.pauseStartMs != 0L) show_paused(null)
            else hide_paused(null)
            pauseUpdatedTs = System.currentTimeMillis()
        }

        if (MainActivity.ongoinActivity?.isOutOfActivities(now) == true) {
            findViewById<ImageView>(R.id.image).setImageResource(R.drawable.baseline_help_24)
        } else if (activity != null) {
            findViewById<ImageView>(R.id.image).setImageResource(activity.resource)
        }
        findViewById<TextView>(R.id.caption_offset).text =
            MainActivity.ongoinActivity?.getDurationLeft(now) ?: ""

        MainActivity.ongoinActivity?.apply {
            // Values are truncated to whole minutes, for example 5400000 ms total gives 90.
            findViewById<ElaborateProgressBar>(R.id.elaborateProgressBar).totalInMinutes = (this.getMsTotal() / 1000 / 60).toInt()
            findViewById<ElaborateProgressBar>(R.id.elaborateProgressBar).progressInMinutes = (this.getMsSinceStart(now) / 1000 / 60).toInt()
        }
        findViewById<ElaborateProgressBar>(R.id.elaborateProgressBar).invalidate()

        // With no current activity, the upcoming-icons row is cleared.
        if (activity != null) nextIcons(now)
        else findViewById<LinearLayout>(R.id.progressBar).removeAllViews()

        subGoalsAdapter.notifyDataSetChanged()
    }

    private fun nextIcons(now: Long) {
        val activityIndex = MainActivity.ongoinActivity?.getActivityIndex(now)
        val icons_update_now = MainActivity.lastFirebaseSync > iconsUpdatedTs
        val next_icon_selected = ongoingIndex != activityIndex
        if (icons_update_now || (next_icon_selected && MainActivity.ongoinActivity != null)) {
            iconsUpdatedTs = System.currentTimeMillis()
            ongoingIndex = activityIndex
            findViewById<LinearLayout>(R.id.progressBar).removeAllViews()
            MainActivity.ongoinActivity?.selectedCarActivities?.let {
                val current = ongoingIndex ?: return@let // if not found, skip
                // The loop shows at most five following activities and stops at the list end, for
                // example current 2 and size 6 give num 5, so icons 3 to 5 are shown. For the last
                // activity the range is empty.
                val num = min(current + 5, it.size - 1)
                // show the icons of up to five upcoming activities
                for (i in current + 1..num) {
                    val selItem = it[i]
                    val layout = findViewById<LinearLayout>(R.id.progressBar)
                    val newIcon = ImageView(this).also {
                        it.setImageResource(selItem.resource)
                        it.scaleX = 2f
                        it.scaleY = 2f
                        it.setPadding(40, 40, 40, 40)
                        // The filter tints every icon solid white.
                        it.setColorFilter(Color.argb(255, 255, 255, 255))
                    }
                    layout.addView(newIcon)
                }
            }
        }
    }

    /**
     * Removes the sub-goal with the given id from this screen's list only; MainActivity.subGoals
     * is not changed here.
     */
    fun clearSubGoal(i: Int) {
        subGoals.removeIf { it.id == i }
        subGoalsAdapter.notifyDataSetChanged()
    }

}
