package `fun`.readi.watch.ui.workout

import androidx.compose.runtime.Composable

/** The active workout screen (shell; written with its issue). */
@Composable
fun WorkoutScreen(
    onFinishWorkout: () -> Unit,
    onEndEarly: () -> Unit,
    onNavigateToSettings: () -> Unit,
) {
}
