/*
 * Names the three sports, each written to JSON as its lowercase serial name.
 */
package `fun`.readi.watch.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SportType {
    @SerialName("run") RUN,
    @SerialName("bike") BIKE,
    @SerialName("swim") SWIM,
}
