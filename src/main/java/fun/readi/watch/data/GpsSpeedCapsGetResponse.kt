/*
 * Models the server's JSON envelope, with the per-sport caps nested under a data key.
 */
package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails when data is absent, because the field has no default.
 */
@Serializable
internal data class GpsSpeedCapsGetResponse(
    val data: GpsSpeedCapsWire,
)
