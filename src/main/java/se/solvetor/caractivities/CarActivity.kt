/*
 * A data holder pairing a drawable resource with a caption string resource.
 */
package se.solvetor.caractivities

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class CarActivity(
    @DrawableRes
    val resource: Int,
    @StringRes val captionId: Int)
