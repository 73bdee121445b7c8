package `fun`.readi.watch.service

import kotlinx.serialization.Serializable

/** A threshold value: a scalar or a per-sport `{run, bike, swim}` value. */
@Serializable(with = ThresholdValueSerializer::class)
sealed class ThresholdValue {
    /**
     * Encoded as a bare number, while PerSport is encoded as a {run, bike, swim} object.
     */
    data class Scalar(val value: Double) : ThresholdValue()
    data class PerSport(val values: PerSportNumber) : ThresholdValue()
}
