/*
 * Draws a circular workout progress ring on a Compose Canvas from the planned segments and the
 * distance covered so far. Each segment's planned meters come from its own distance, or else from
 * its duration divided by a pace. Those meters become both the per-segment fractions that place
 * the white boundary ticks and the planned total that scales the green arc and the red marker.
 * Both values are recomputed only when the segment list changes, and the drawing order is
 * background, arc, ticks, then marker, so each later layer paints over the earlier ones.
 */
package `fun`.readi.watch.ui.workout

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import `fun`.readi.watch.service.FlatSegment
import `fun`.readi.watch.service.SegmentTracker

/*
 * 分段进度环：
 * • emerald 弧的角度 = distance / Σ(所有 segment 目标 m)。
 * • 白色 tick marks 放在每段边界角位置 —— 3 段 = 2 条白线把环切 3 块。
 * • marker（红色圆点）= 当前位置于整体 fraction。
 */

// 估速 fallback：只声明 duration、没有有效 targetPace 的段，按 5:30/km 推算。
private const val FALLBACK_PACE_SEC_PER_KM = 5.5 * 60.0

// 推算距离为 0 的段（总量 > 0 时）共分总距离的 1%，使其在环上仍占一小段。
private const val ZERO_FALLBACK_WEIGHT = 0.01

private const val MARKER_RADIUS_DP = 4f
private const val RING_STROKE_DP = 6f
private const val TICK_LENGTH_DP = 8f
private const val TICK_STROKE_DP = 1.5f

private val COLOR_RING_BG = Color(0xFF333333)
private val COLOR_EMERALD = Color(0xFF50C878)
private val COLOR_MARKER = Color(0xFFEF4444)
private val COLOR_TICK = Color.White

/** 由 segment 的 distanceKm / (durationMinutes + targetPace) 估算单段距离（m）。 */
private fun rawWeightMeters(seg: FlatSegment): Double = when {
    // A positive distance takes priority over duration; for example, 5.0 km gives 5000 m.
    seg.distanceKm != null && seg.distanceKm > 0.0 -> seg.distanceKm * 1000.0

    // For example, 30 minutes at the 330 s/km fallback gives 1800 / 330 * 1000 ≈ 5454.5 m.
    seg.durationMinutes != null && seg.durationMinutes > 0.0 -> {
        // A blank pace, a null parse result or a non-positive parsed pace all fall back to 330
        // s/km.
        val paceSecPerKm = seg.targetPace
            ?.takeIf { it.isNotBlank() }
            ?.let { SegmentTracker.parsePaceToSeconds(it) }
            ?.takeIf { it > 0.0 }
            ?: FALLBACK_PACE_SEC_PER_KM
        (seg.durationMinutes * 60.0) / paceSecPerKm * 1000.0
    }
    else -> 0.0
}

/**
 * 计算每段在总 segment 距离里的占比 (sum ≈ 1.0)。
 *
 * 只声明 duration 的段按 targetPace（缺省 5:30/km）推算距离，**并非均分**。
 * 推算后仍为 0 的段共分总量的 1%；全部为 0 时每段返回 0。
 */
fun computeSegmentWeights(segments: List<FlatSegment>): List<Float> {
    if (segments.isEmpty()) return emptyList()
    val raw = segments.map(::rawWeightMeters)
    val sum = raw.sum()
    val weights = if (sum > 0.0) {
        // For example, raw meters [4000, 0, 6000] sum to 10000, so the single zero segment gets
        // 100 m. The total is then 10100 m, and the weights are about 0.396, 0.0099 and 0.594.
        val unknownCount = raw.count { it == 0.0 }
        val fallback = if (unknownCount > 0) ZERO_FALLBACK_WEIGHT * sum / unknownCount else 0.0
        raw.map { if (it == 0.0) fallback else it }
    } else {
        raw
    }
    val total = weights.sum()
    // If every segment is zero, every weight is 0, so all the ticks collapse onto 12 o'clock.
    return if (total == 0.0) weights.map { 0f } else weights.map { (it / total).toFloat() }
}

/** 计算总目标距离（m） — emerald 走完一整圈的对应值。 */
fun computeTotalPlannedMeters(segments: List<FlatSegment>): Double {
    val raw = segments.map(::rawWeightMeters)
    val sum = raw.sum()
    // With no plannable distance, 0 is returned, which keeps the composable's fraction at 0.
    if (sum == 0.0) return 0.0
    val unknownCount = raw.count { it == 0.0 }
    // The zero segments add 1% of the sum in total, not 1% each, which matches the denominator
    // behind computeSegmentWeights.
    val unknownTotal = if (unknownCount > 0) ZERO_FALLBACK_WEIGHT * sum else 0.0
    return sum + unknownTotal
}

/** 段落分段环 + emerald 进度弧 + 段边界 tick + 当前位置 marker。 */
@Composable
fun SegmentProgressRing(
    segmentPlan: List<FlatSegment>,
    distanceMeters: Double,
    modifier: Modifier = Modifier,
) {
    // Both values are keyed on segmentPlan, so they recompute only when the list changes by
    // equality, not on every distance update.
    val weights = remember(segmentPlan) { computeSegmentWeights(segmentPlan) }
    val totalM = remember(segmentPlan) { computeTotalPlannedMeters(segmentPlan) }
    // For example, 2525 m of 10100 m gives 0.25, a quarter ring. Running past the plan clamps the
    // fraction to a full circle.
    val currentFraction = if (totalM > 0.0) {
        (distanceMeters / totalM).toFloat().coerceIn(0f, 1f)
    } else 0f
    Canvas(modifier = modifier.fillMaxSize()) {
        val strokePx = RING_STROKE_DP.dp.toPx()
        val tickLenPx = TICK_LENGTH_DP.dp.toPx()
        val tickStrokePx = TICK_STROKE_DP.dp.toPx()
        val markerPx = MARKER_RADIUS_DP.dp.toPx()
        // The radius is inset by half the stroke plus 1 dp so the stroke stays inside the canvas.
        val radius = (size.minDimension / 2f) - strokePx / 2f - 1.dp.toPx()
        val center = Offset(size.width / 2f, size.height / 2f)

        // 1) 全环底（charcoal）
        drawArc(
            color = COLOR_RING_BG,
            startAngle = -90f, sweepAngle = 360f, useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2, radius * 2),
            style = Stroke(width = strokePx, cap = StrokeCap.Butt),
        )

        // 2) emerald 进度弧（顺时针，起始12点）
        if (currentFraction > 0f) {
            // This is skipped at zero, so no zero-length arc is drawn.
            drawArc(
                color = COLOR_EMERALD,
                startAngle = -90f, sweepAngle = 360f * currentFraction, useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = strokePx, cap = StrokeCap.Butt),
            )
        }

        // 3) 白色 tick marks：落在每段边界角位置
        //    cumulative 每段后累加当段 weight；前 N-1 次累加得到 N-1 条边界。
        if (weights.size > 1) {
            var cumulative = 0f
            for (i in 0 until weights.size - 1) {
                cumulative += weights[i]
                // Subtracting 90 moves 0 to 12 o'clock, and because screen y points down, larger
                // angles run clockwise. For example, cumulative 0.396 gives about 52.6°.
                val angle = 360f * cumulative - 90f
                val rad = Math.toRadians(angle.toDouble()).toFloat()
                val x1 = center.x + radius * kotlin.math.cos(rad)
                val y1 = center.y + radius * kotlin.math.sin(rad)
                // The tick runs inward from the ring's centerline by tickLenPx.
                val x2 = center.x + (radius - tickLenPx) * kotlin.math.cos(rad)
                val y2 = center.y + (radius - tickLenPx) * kotlin.math.sin(rad)
                drawLine(
                    color = COLOR_TICK,
                    start = Offset(x1, y1), end = Offset(x2, y2),
                    strokeWidth = tickStrokePx,
                )
            }
        }

        // 4) 当前位置 marker = fraction
        val posAngle = (360f * currentFraction - 90f)
        val posRad = Math.toRadians(posAngle.toDouble()).toFloat()
        val markerCenter = Offset(
            x = center.x + radius * kotlin.math.cos(posRad),
            y = center.y + radius * kotlin.math.sin(posRad),
        )
        // The marker is drawn even at fraction 0, where it sits at 12 o'clock.
        drawCircle(color = COLOR_MARKER, radius = markerPx, center = markerCenter)
    }
}
