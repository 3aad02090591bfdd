/*
 * Holds the thirty-minute default length given to each selected activity.
 */
@file:JvmName("CarActivityKt")

package se.solvetor.caractivities

import kotlin.time.DurationUnit
import kotlin.time.toDuration

val DEFAULT_DURATION = 30.0.toDuration(DurationUnit.MINUTES)
