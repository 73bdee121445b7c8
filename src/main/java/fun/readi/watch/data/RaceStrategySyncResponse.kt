package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

/**
 * Envelope of `GET /api/race-strategy/sync`: `{ "data": { "strategies": [...] } }`.
 */
@Serializable
internal data class RaceStrategySyncResponse(
    val data: RaceStrategySyncData,
)
