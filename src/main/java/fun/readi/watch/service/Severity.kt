/*
 * Three severity levels, serialized as the lowercase names "low", "medium" and "high".
 */
package `fun`.readi.watch.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Severity {
    @SerialName("low") LOW,
    @SerialName("medium") MEDIUM,
    @SerialName("high") HIGH,
}
