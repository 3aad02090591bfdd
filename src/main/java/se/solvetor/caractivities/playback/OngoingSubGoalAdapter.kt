/*
 * Binds each SubGoal to a goal_view row. The row shows a coloured progress bar covering only the
 * span between the previous sub goal and this one, plus its caption and an icon that clears the
 * goal. Elapsed time comes from the shared MainActivity state and is read at bind time, so rows
 * update only when rebound. Taps on the icon are passed to the PlaybackActivity.
 */
package se.solvetor.caractivities.playback

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.floor

import se.solvetor.caractivities.R
import se.solvetor.caractivities.SubGoal
import se.solvetor.caractivities.selection.MainActivity
import se.solvetor.caractivities.selection.SubGoalDiffCallback

class OngoingSubGoalAdapter(val playbackActivity: PlaybackActivity) : ListAdapter<SubGoal, OngoingSubGoalAdapter.ItemViewholder>(
        SubGoalDiffCallback()
) {

    /**
     * The parent is passed only for layout params. attachToRoot is false because RecyclerView
     * attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewholder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.goal_view, parent, false)
        return ItemViewholder(view, playbackActivity)
    }

    override fun onBindViewHolder(
        holder: ItemViewholder,
        position: Int
    ) {
        val item = getItem(position)  // SubGoal
        holder.bind(item)
    }

    class ItemViewholder(itemView: View, val playbackActivity: PlaybackActivity) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: SubGoal) {

            // Holds whole elapsed minutes, for example 150000 ms → 2.5 → 2. It is 0 when there is
            // no ongoing activity.
            val currentMinutes =   (MainActivity.ongoinActivity?.getMsSinceStart(System.currentTimeMillis())?:0L).let {
                floor(it / 60 / 1000.0).toInt()
            }

            val goalMinutes = item.goalTimeInMs.toInt() / 60/ 1000

            // End of the closest earlier sub goal, or 0 if there is none
            val previousGoalMinutes = MainActivity.subGoals.map { it.goalTimeInMs }
                    .filter { it < item.goalTimeInMs }
                    .maxOrNull()?.toInt()?.let {
                        // Sub goals at 3600000 and 7200000 ms with this item at 10800000 ms give
                        // 120.
                        it/60/1000
                    }?:0

            // The current time is clamped to the goal and then offset, so current 150, previous
            // 120 and goal 180 give 30 of a 60-minute segment.
            val currentInSpanMinutes = java.lang.Integer.min(currentMinutes, goalMinutes) - previousGoalMinutes
            // At least one minute, since the bar divides by it: a goal at 0:00 spans none.
            val spanMinutes = java.lang.Integer.max(goalMinutes - previousGoalMinutes, 1)



            // The modulo wraps colorId over the palette, so colorId 7 with five colours picks
            // index 2.
            val color = MainActivity.subGoalColors[item.colorId % MainActivity.subGoalColors.size]
            val colorFromTheme = ContextCompat.getColor(itemView.context, color)

            // The colour is set on every bind because recycled rows keep the previous item's
            // paint.
            itemView.findViewById<ElaborateProgressBar>(R.id.elaborateProgressBarSubGoal).paintFg = Paint().apply {
                this.color = colorFromTheme
            }
            itemView.findViewById<ElaborateProgressBar>(R.id.elaborateProgressBarSubGoal).progressInMinutes = currentInSpanMinutes

            itemView.findViewById<ElaborateProgressBar>(R.id.elaborateProgressBarSubGoal).totalInMinutes = spanMinutes
            itemView.findViewById<TextView>(R.id.textViewSubGoal).text = item.caption
            itemView.findViewById<ImageView>(R.id.subGoalAccomplished).setOnClickListener {
                playbackActivity.clearSubGoal(item.id)
            }
            // Both branches set visibility because holders are reused across items.
            if (currentMinutes >= goalMinutes) {
                itemView.findViewById<ImageView>(R.id.subGoalAccomplished).visibility = View.VISIBLE
            }
            else {
                itemView.findViewById<ImageView>(R.id.subGoalAccomplished).visibility = View.GONE
            }
            // When the list is tagged "compact", the caption is hidden.
            if (playbackActivity.findViewById<RecyclerView>(R.id.subGoalProgressBarWrapper)?.tag == "compact") {
                itemView.findViewById<TextView>(R.id.textViewSubGoal).visibility = View.GONE
            }
        }
    }
}
