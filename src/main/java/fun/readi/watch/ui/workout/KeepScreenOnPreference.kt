/*
 * Writes into a preferences edit the opposite of the current keep-screen-on state, so the stored
 * flag toggles against what the UI holds.
 */
package `fun`.readi.watch.ui.workout

import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.MutablePreferences

import `fun`.readi.watch.data.WorkoutDataKeys

/**
 * Flips the "keep screen on" preference.
 */
class KeepScreenOnPreference(private val keepScreenOn: MutableState<Boolean>) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[WorkoutDataKeys.KEEP_SCREEN_ON_KEY] = !keepScreenOn.value
    }
}
