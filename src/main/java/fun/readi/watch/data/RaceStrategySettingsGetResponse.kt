package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

/**
 * Envelope of `GET /api/app-config/race-strategy`: `{ "data": { "zoneLeadDistanceMeters": 100 } }`.
 */
@Serializable
internal data class RaceStrategySettingsGetResponse(
    val data: RaceStrategySettingsWire,
)
