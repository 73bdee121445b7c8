/*
 * Renders one row of a workout segment list for a Wear scaling lazy list. The row's state (done,
 * current or upcoming) comes from comparing the item index with currentIndex, and that state picks
 * the prefix symbol, colour and font weight. A target line shows the distance if it is positive,
 * else the duration, plus an optional pace. Only the current row adds a remaining amount, worked
 * out from the live segment metrics.
 */
package `fun`.readi.watch.ui.workout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material3.Text

import `fun`.readi.watch.service.FlatSegment
import `fun`.readi.watch.service.WorkoutMetrics

class SegmentDetailItem(
    private val segmentPlan: List<FlatSegment>,
    private val currentIndex: Int,
    private val metrics: WorkoutMetrics
) {
    @Composable
    operator fun invoke(scope: ScalingLazyListItemScope, index: Int) {
        // The index must be within segmentPlan, or the list lookup throws.
        val seg = segmentPlan[index]
        val isDone = index < currentIndex
        val isCurrent = index == currentIndex

        val prefix = when {
            isDone -> "\u2713 "
            isCurrent -> "\u25B6 "
            else -> "\u25CB "
        }
        val color = when {
            isDone -> SegmentGray
            isCurrent -> Emerald
            else -> Color.White
        }

        val target = buildString {
            // Distance wins over duration when both are positive; a zero or null value falls
            // through to the next case.
            if (seg.distanceKm != null && seg.distanceKm > 0) {
                append("%.1f km".format(seg.distanceKm))
            } else if (seg.durationMinutes != null && seg.durationMinutes > 0) {
                val min = seg.durationMinutes.toInt()
                // Fractional minutes become whole seconds, truncated: 2.75 gives min 2 and sec 45,
                // shown as "2:45 min".
                val sec = ((seg.durationMinutes - min) * 60).toInt()
                append("%d:%02d min".format(min, sec))
            } else {
                append("—")
            }
            if (seg.targetPace != null) {
                append(" @ ${seg.targetPace}/km")
            }
        }

        // Only the current segment shows what is left, and coerceAtLeast holds it at zero once
        // elapsed progress passes the target.
        val remaining = if (isCurrent) {
            if (seg.distanceKm != null && seg.distanceKm > 0) {
                val targetMeters = seg.distanceKm * 1000.0
                "${formatRemainingKm((targetMeters - metrics.segmentElapsedDistanceMeters).coerceAtLeast(0.0))} km left"
            } else if (seg.durationMinutes != null && seg.durationMinutes > 0) {
                // Example: 4.5 minutes is a 270 s target, so after 200 s elapsed, rem is 70 and
                // the row prints "1:10 left".
                val targetSec = (seg.durationMinutes * 60).toLong()
                val rem = (targetSec - metrics.segmentElapsedDurationSeconds).coerceAtLeast(0)
                "%d:%02d left".format(rem / 60, rem % 60)
            } else null
        } else null

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(
                text = "$prefix${seg.label}",
                color = color,
                fontSize = 14.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
            )
            Text(
                text = target,
                color = SegmentGray,
                fontSize = 10.sp
            )
            // Rows that are not current have a null remaining value, so they show only the label
            // and target lines.
            if (remaining != null) {
                Text(
                    text = remaining,
                    color = Emerald,
                    fontSize = 10.sp
                )
            }
        }
    }
}
