/*
 * Lists the selected activities, mixing header rows and activity rows chosen by each entry's
 * viewType, and shows when each activity starts. Start offsets come from the entry's position in
 * MainActivity.selectedCarActivities and from the elapsed time of MainActivity.ongoinActivity, so
 * rows read shared static state on every bind. moveItem swaps entries in both the adapter's list
 * and that shared list to keep the two orders alike. Removing an entry goes through
 * MainActivity.removeActivity by id.
 */
package se.solvetor.caractivities.selection

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import se.solvetor.caractivities.R
import se.solvetor.caractivities.SelectedCarActivity

class CarActivityAdapter(
    val mainActivity: MainActivity,
    var list: ArrayList<SelectedCarActivity>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These row kinds are stored in SelectedCarActivity.viewType, and getItemViewType passes them
     * through unchanged.
     */
    companion object {
        const val VIEW_TYPE_LIST_ITEM = 0
        const val VIEW_TYPE_NAME = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any value other than VIEW_TYPE_NAME gets the long activity layout.
        return if (viewType == VIEW_TYPE_NAME) {
            val view = LayoutInflater.from(mainActivity).inflate(R.layout.main_sub_header, parent, false)
            return HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(mainActivity).inflate(R.layout.caractivity_desc_long,
                parent, false)
            return ActivityDescriptionViewHolder(view)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Header rows have nothing to bind. The cast holds because the same viewType chose the holder
     * in onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (list[position].viewType == VIEW_TYPE_LIST_ITEM) {
            (holder as ActivityDescriptionViewHolder).bind(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return list[position].viewType
    }

    private inner class ActivityDescriptionViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {
        val caractivity_wrapper: ConstraintLayout = itemView.findViewById(R.id.caractivity_wrapper)
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val caption_offset: TextView = itemView.findViewById(R.id.caption_offset)
        val caption_time: TextView = itemView.findViewById(R.id.caption_time)
        val caption_activity: TextView = itemView.findViewById(R.id.caption_activity)
        val remover: ImageView = itemView.findViewById(R.id.remover)

        fun bind(position: Int) {
            val item = list[position]
            // The start offset is this item's duration times its index in the shared list: with a
            // 30-minute duration at index 2 it is 60 minutes.
            val index = MainActivity.selectedCarActivities.indexOf(item)
            val duration = item.duration * index
            // Time left until this activity starts, relative to the ongoing one
            val between = duration - (MainActivity.ongoinActivity
                ?.getMsSinceStart(System.currentTimeMillis()) ?: 0L).toDuration(DurationUnit.MILLISECONDS)
            // With a 60-minute offset and an ongoing activity that started 15 minutes ago, 45
            // minutes remain, shown as "0h 45m" with the minutes zero-padded.
            val hoursAndMinutes = between.toComponents { h, m, _, _ -> h to m }
            val offset_text = "${hoursAndMinutes.first}h ${String.format("%02d", hoursAndMinutes.second)}m"
            // The reference point is the ongoing activity's playback start moved forward by its
            // total paused time, or the current time when nothing is ongoing. The offset is added
            // to it to get the HH:mm clock time.
            val activityStartTimeStart = if (MainActivity.ongoinActivity != null) {
                (MainActivity.ongoinActivity?.playbackStartMs ?: 0L) +
                        (MainActivity.ongoinActivity?.totalPaused ?: 0L)
            } else {
                System.currentTimeMillis()
            }
            val timeStartDateObj = Date(
                activityStartTimeStart + duration
                    .toLong(DurationUnit.MILLISECONDS)
            )
            val formattedTime = DateFormat.format("HH:mm", timeStartDateObj);
            imageView.setImageResource(item.resource)

            // A negative remainder means the start has already passed, so the ongoing label
            // replaces the countdown.
            if (between.isNegative()) {
                caption_offset.text = mainActivity.resources.getString(R.string.lbl_ongoing)
            } else {
                caption_offset.text =
                    mainActivity.resources.getString(R.string.pre_in) + " $offset_text"
            }

            caption_time.text = formattedTime
            caption_activity.text = item.caption
            remover.setOnClickListener { mainActivity.removeActivity(item.id) }
        }
    }

    /**
     * Swaps two entries in the adapter's list, then swaps the same objects in
     * MainActivity.selectedCarActivities, found with indexOf, that is, by the first equal entry.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val beginningItem = list[fromPosition]
        val endItem = list[toPosition]
        list[fromPosition] = endItem
        list[toPosition] = beginningItem

        val indexBeginning = MainActivity.selectedCarActivities.indexOf(beginningItem)
        val indexEnd = MainActivity.selectedCarActivities.indexOf(endItem)
        MainActivity.selectedCarActivities[indexBeginning] = endItem
        MainActivity.selectedCarActivities[indexEnd] = beginningItem
    }

    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
}
