/*
 * Serializable set of three numbers, one each for running, cycling and swimming.
 */
package `fun`.readi.watch.service

import kotlinx.serialization.Serializable

@Serializable
data class PerSportNumber(
    val run: Double,
    val bike: Double,
    val swim: Double,
)
