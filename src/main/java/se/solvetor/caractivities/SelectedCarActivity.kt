/*
 * Holds one chosen activity with its picture, caption, changeable duration and view type.
 */
package se.solvetor.caractivities

import androidx.annotation.DrawableRes
import kotlin.time.Duration
import se.solvetor.caractivities.selection.CarActivityAdapter

data class SelectedCarActivity(
    val id : Int,
    @DrawableRes
    val resource: Int,
    val caption: String,
    var duration : Duration = DEFAULT_DURATION,
    var viewType : Int = CarActivityAdapter.VIEW_TYPE_LIST_ITEM)
