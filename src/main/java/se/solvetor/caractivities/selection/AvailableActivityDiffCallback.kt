/*
 * Tells ListAdapter that two CarActivity entries are the same row when their captionId matches,
 * and that a row is unchanged when the two are equal under ==.
 */
package se.solvetor.caractivities.selection

import androidx.recyclerview.widget.DiffUtil

import se.solvetor.caractivities.CarActivity

class AvailableActivityDiffCallback : DiffUtil.ItemCallback<CarActivity>() {
    override fun areItemsTheSame(oldItem: CarActivity, newItem: CarActivity): Boolean {
        return oldItem.captionId == newItem.captionId
    }

    override fun areContentsTheSame(oldItem: CarActivity, newItem: CarActivity): Boolean {
        return oldItem == newItem
    }

}
