/*
 * Decodes an object with uppercase RUNNING, CYCLING and SWIMMING keys into three required
 * integers.
 */
package `fun`.readi.watch.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GpsSpeedCapsWire(
    @SerialName("RUNNING")
    val running: Int,
    @SerialName("CYCLING")
    val cycling: Int,
    @SerialName("SWIMMING")
    val swimming: Int,
)
