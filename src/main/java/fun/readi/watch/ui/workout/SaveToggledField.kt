package `fun`.readi.watch.ui.workout

import android.content.Context
import androidx.compose.runtime.State

// Replaces the field in the given slot and persists the updated grid.
private suspend fun saveToggledField(
    context: Context,
    gridConfig: State<List<DataField>>,
    slot: Int,
    toggled: DataField
) {
    // Edits a copy, leaving the State's list untouched; an out-of-range slot throws.
    context.saveGridConfig(
        gridConfig.value.toMutableList().apply { this[slot] = toggled }
    )
}
