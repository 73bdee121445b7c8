package `fun`.readi.watch.data

/**
 * Persisted user preferences for landmark commentary.
 *
 *  - [enabled]: master switch for landmark commentary.
 *  - [onlySportsRelated]: restricts commentary to sports-related landmarks.
 */
data class LandmarkCommentaryPrefs(
    val enabled: Boolean,
    val onlySportsRelated: Boolean,
) {
    companion object {
        /**
         * These match the fallbacks the preferences flow uses when a key was never written.
         */
        fun default() = LandmarkCommentaryPrefs(
            enabled = true,
            onlySportsRelated = false,
        )
    }
}
