/*
 * Shows each sub-goal as an editable row with its goal time as hours:minutes, a color swatch, and
 * buttons that call MainActivity.goalDec, goalInc and goalRm with the sub-goal's id. ListAdapter
 * diffs each submitted list with SubGoalDiffCallback.
 */
package se.solvetor.caractivities.selection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import se.solvetor.caractivities.R
import se.solvetor.caractivities.SubGoal

class SubGoalAdapter(val mainActivity: MainActivity) :
    ListAdapter<SubGoal, SubGoalAdapter.ItemViewholder>(SubGoalDiffCallback()) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewholder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.goal_edit, parent, false)
        return ItemViewholder(view, mainActivity)
    }

    override fun onBindViewHolder(holder: ItemViewholder, position: Int) {
        val item = getItem(position)
        holder.bind(item, position)
    }

    class ItemViewholder(itemView: View, val mainActivity: MainActivity) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: SubGoal, position: Int) = with(itemView) {
            // Whole minutes: 5,400,000 ms gives 90 minutes, which splits into 1 hour and 30
            // minutes and displays as "1:30".
            val totalMinutes = Math.floor(item.goalTimeInMs / 60 / 1000.0)
            val hours = Math.floor(totalMinutes / 60).toInt()
            val minutes = Math.floor(totalMinutes % 60).toInt()
            findViewById<TextView>(R.id.goal_time).text = "$hours:${String.format("%02d", minutes)}"
            // Colors cycle by row position modulo the palette size, so with three colors row 4
            // takes color 1.
            findViewById<ImageView>(R.id.goal_color).setColorFilter(ContextCompat.getColor(context,
                MainActivity.subGoalColors[position % MainActivity.subGoalColors.size]));
            findViewById<Button>(R.id.goal_dec).setOnClickListener { mainActivity.goalDec(item.id) }
            findViewById<Button>(R.id.goal_inc).setOnClickListener { mainActivity.goalInc(item.id) }
            findViewById<ImageView>(R.id.goal_remover).setOnClickListener { mainActivity.goalRm(item.id) }
        }
    }

}
