/*
 * Groups pace, heart-rate and distance limits into one immutable kotlinx-serializable value that
 * is encoded and decoded as a single object.
 */
package `fun`.readi.watch.service

import kotlinx.serialization.Serializable

@Serializable
data class EventThresholds(
    @Serializable(with = ThresholdValueSerializer::class) val paceDriftOffDeviationSec: ThresholdValue,
    @Serializable(with = ThresholdValueSerializer::class) val paceDriftBackDeviationSec: ThresholdValue,
    @Serializable(with = ThresholdValueSerializer::class) val paceSurgeDeviationSec: ThresholdValue,
    val paceSustainedSeconds: Int,
    val hrAnomalySustainedSeconds: Int,
    val hrDriftWindowMinutes: Int,
    val hrDriftBpmDelta: Int,
    val finalStretchDistanceMeters: PerSportNumber,
    val milestoneFinalStretchMinTotalDistanceMeters: Int
)
