/*
 * Serializable GPS sample with latitude, longitude and a Long timestamp; altitude defaults to null
 * if omitted.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CompleteGpsPoint(
    val lat: Double,
    val lon: Double,
    val timestamp: Long,
    val altitude: Double? = null
)
