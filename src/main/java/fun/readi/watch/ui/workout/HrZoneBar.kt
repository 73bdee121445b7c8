package `fun`.readi.watch.ui.workout

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import `fun`.readi.watch.data.model.HrZoneRange
import kotlin.math.roundToInt

/**
 * Horizontal HR zone bar (12 dp tall) spanning the full width.
 *
 * Each zone segment's width is proportional to its share of the overall percent range,
 * with small gaps between segments.
 *
 * @param zones List of five [HrZoneRange] objects in Z1-Z5 order, or null to show a grey placeholder line.
 * @param currentBpm Current heart rate; marked with triangles and a line when it lies within the zone bounds.
 *   Pass null to show no current marker.
 */
@Composable
fun HrZoneBar(zones: List<HrZoneRange>? = null, currentBpm: Int? = null, modifier: Modifier = Modifier) {
    // Anything but exactly five zones falls back to a 1 dp grey line, so the code below can treat
    // the first entry as Z1 and the last as Z5.
    if (zones == null || zones.size != 5) {
        Canvas(modifier = modifier.fillMaxWidth().height(1.dp)) {
            drawRect(color = Color(0xFF333333))
        }
        return
    }

    Canvas(modifier = modifier.fillMaxWidth().height(12.dp)) {
        val w = size.width
        val markerH = 4.dp.toPx()
        val strokeW = 4.dp.toPx()
        // The 12 dp height stacks a 4 dp marker band, the 4 dp bar, then another 4 dp marker band.
        val barTop = markerH
        val barBottom = barTop + strokeW
        val gapPx = 2.dp.toPx()

        // Normalize per-zone widths against the full range and reserve pixels for gaps
        // so rounding cannot spill outside the bar bounds.
        val rangeStart = zones.first().minPct
        val rangeEnd = zones.last().maxPct
        // The floor of 1 prevents division by zero when the percent range is empty or inverted.
        val normalizedRange = (rangeEnd - rangeStart).toFloat().coerceAtLeast(1f)
        val gapsWidth = gapPx * (zones.size - 1).coerceAtLeast(0)
        val drawableWidth = (w - gapsWidth).coerceAtLeast(0f)

        var x = 0f // running pixel x (includes gaps)
        var prevBoundary = 0f // cumulative rounded colored width so far
        zones.forEachIndexed { i, z ->
            // Cumulative span from the first zone's start up to this zone's end.
            val zoneSpan = (z.maxPct - rangeStart).toFloat().coerceAtLeast(0f)
            // Each segment ends at a rounded cumulative boundary, so rounding errors never add up.
            // With 300 px drawable and a range of 50–100, a zone ending at 60 ends at px 60.
            val boundaryW = (drawableWidth * zoneSpan / normalizedRange).roundToInt().toFloat()
            val segW = (boundaryW - prevBoundary).coerceAtLeast(0f)
            prevBoundary = boundaryW

            drawRect(color = hrZoneColor(z.zone) ?: Color.White, topLeft = Offset(x, barTop), size = Size(segW, strokeW))
            x += segW
            // There is no gap after the last segment, which matches the four gaps reserved above.
            if (i < zones.lastIndex) x += gapPx
        }

        // --- Current HR marker (black triangles with white outline) ---
        currentBpm?.let { cb ->
            val loBpm = zones.first().minBpm
            val hiBpm = zones.last().maxBpm
            val inRange = cb in loBpm..hiBpm
            if (inRange && (hiBpm > loBpm)) {
                val frac = (cb - loBpm).toFloat() / (hiBpm - loBpm).toFloat()
                // The marker is placed across the full width, gaps included, and is scaled by bpm
                // rather than by percent.
                val cx = (w * frac).coerceIn(0f, w)
                val hw = 3.dp.toPx()
                val stroke = Stroke(width = 0.6.dp.toPx())
                // Top triangle
                val topTri = Path().apply { moveTo(cx - hw, 0f); lineTo(cx + hw, 0f); lineTo(cx, barTop); close() }
                drawPath(path = topTri, color = Color.Black)
                drawPath(path = topTri, color = Color.White, style = stroke)
                // Bottom triangle
                val bottomTri =
                    Path().apply { moveTo(cx, barBottom); lineTo(cx - hw, barBottom + markerH); lineTo(cx + hw, barBottom + markerH); close() }
                drawPath(path = bottomTri, color = Color.Black)
                drawPath(path = bottomTri, color = Color.White, style = stroke)
                // Vertical line
                drawLine(color = Color.Black, start = Offset(cx, barTop), end = Offset(cx, barBottom), strokeWidth = 2.dp.toPx())
            }
        }
    }
}
