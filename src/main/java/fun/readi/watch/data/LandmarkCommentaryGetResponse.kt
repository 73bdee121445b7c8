/*
 * Serializable wrapper that nests the landmark commentary preferences under one field.
 */
package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

/**
 * Its JSON form carries the preferences under a required "data" key.
 */
@Serializable
data class LandmarkCommentaryGetResponse(
    val data: LandmarkCommentaryPrefsWire,
)
