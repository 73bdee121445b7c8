/*
 * Replaces one grid slot in a copy of the current config and saves the copy, leaving the State
 * unchanged.
 */
package `fun`.readi.watch.ui.workout

import android.content.Context
import androidx.compose.runtime.State

suspend fun updateGridField(
  context: Context,
  gridConfig: State<List<DataField>>,
  idx: Int,
  newField: DataField
) {
  val updated = gridConfig.value.toMutableList()
  // An idx outside the list's range throws here, before anything is saved.
  updated[idx] = newField
  context.saveGridConfig(updated)
}
