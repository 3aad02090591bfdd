/*
 * Shows the activities that can be picked as rows with an image and a caption, and hands a tapped
 * row's CarActivity to MainActivity.addActivity. ListAdapter compares each submitted list using
 * AvailableActivityDiffCallback, so only changed rows are rebound. Each bind looks its views up
 * again and resolves the caption string id through the activity's resources.
 */
package se.solvetor.caractivities.selection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import se.solvetor.caractivities.CarActivity
import se.solvetor.caractivities.R

class AvailableActivitiesAdapter(
    val mainActivity: MainActivity
) :
    ListAdapter<CarActivity, AvailableActivitiesAdapter.ItemViewholder>(AvailableActivityDiffCallback()) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewholder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.caractivity_short_desc, parent, false)
        return ItemViewholder(view, mainActivity)
    }

    override fun onBindViewHolder(holder: ItemViewholder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    class ItemViewholder(itemView: View, val mainActivity: MainActivity) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: CarActivity) = with(itemView) {
            val imageView = findViewById<ImageView>(R.id.imageView)
            imageView.setImageResource(item.resource)
            findViewById<TextView>(R.id.caption).text =
                mainActivity.resources.getString(item.captionId)
            // The listener is set again on every bind, so a recycled row always adds the item it
            // currently shows.
            setOnClickListener { mainActivity.addActivity(item) }
        }
    }
}
