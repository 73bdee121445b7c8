package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

/**
 * Wire form of the landmark commentary preferences, read from the GET envelope and sent as the
 * PATCH body.
 */
@Serializable
data class LandmarkCommentaryPrefsWire(
    val enabled: Boolean,
    val onlySportsRelated: Boolean,
)
