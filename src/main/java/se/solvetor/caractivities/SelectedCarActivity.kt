/*
 * Holds one chosen activity with its picture, caption, changeable duration and view type.
 */
package se.solvetor.caractivities

import androidx.annotation.DrawableRes
import kotlin.time.Duration

data class SelectedCarActivity(
    val id : Int,
    @DrawableRes
    val resource: Int,
    val caption: String,
    var duration : Duration = DEFAULT_DURATION,
    var viewType : Int = 0)
