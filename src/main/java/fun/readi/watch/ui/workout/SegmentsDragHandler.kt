/*
 * Pointer input handler that sets the segments-detail flag when a vertical drag moves far enough
 * downward.
 */
package `fun`.readi.watch.ui.workout

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class SegmentsDragHandler(private val showSegmentsDetail: MutableState<Boolean>) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectVerticalDragGestures { _, dragAmount ->
      // A downward drag past the threshold opens the segments detail
      if (dragAmount > 40f) {
        showSegmentsDetail.value = true
      }
    }
  }
}
