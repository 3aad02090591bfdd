/*
 * Tells ListAdapter that two SubGoal entries are the same row when their id matches, and that a
 * row is unchanged when the two are equal under ==.
 */
package se.solvetor.caractivities.selection

import androidx.recyclerview.widget.DiffUtil

import se.solvetor.caractivities.SubGoal

class SubGoalDiffCallback : DiffUtil.ItemCallback<SubGoal>() {
    override fun areItemsTheSame(oldItem: SubGoal, newItem: SubGoal): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: SubGoal, newItem: SubGoal): Boolean {
        return oldItem == newItem
    }

}
