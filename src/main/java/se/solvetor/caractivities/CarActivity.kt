/*
 * A data holder pairing a drawable resource with a caption string resource, and the thirty-minute
 * default length given to each selected activity.
 */
package se.solvetor.caractivities

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class CarActivity(
    @DrawableRes
    val resource: Int,
    @StringRes val captionId: Int)

val DEFAULT_DURATION = 30.0.toDuration(DurationUnit.MINUTES)
