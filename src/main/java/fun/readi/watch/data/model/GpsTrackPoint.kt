/*
 * One serializable GPS fix; altitude and heart rate are optional and default to null.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GpsTrackPoint(
    val lat: Double,
    val lon: Double,
    val timestamp: Long,
    val accuracy: Float,
    val altitude: Double? = null,
    val heartRate: Int? = null,
)
