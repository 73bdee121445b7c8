/*
 * Converts latitude/longitude pairs to metres along the Earth's surface and turns a recent run of
 * GPS points into a pace; computeRollingPace sums haversineMeters over each consecutive pair
 * inside its time window.
 */
package `fun`.readi.watch.service

import `fun`.readi.watch.data.model.GpsTrackPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// ── GPS math ──────────────────────────────────────────────────────────────────

private const val EARTH_RADIUS_METERS = 6_371_000.0

fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return EARTH_RADIUS_METERS * 2 * atan2(sqrt(a), sqrt(1 - a))
}

fun computeRollingPace(points: List<GpsTrackPoint>, windowSeconds: Int = 30): Double? {
    if (points.size < 2) return null
    val latest = points.last()
    // The window starts at the newest earlier point at or before this cutoff, or at index 0 if
    // none is that old.
    val cutoffMs = latest.timestamp - (windowSeconds * 1000L)
    // Search excludes the latest point itself
    val startIdx = points.dropLast(1).indexOfLast { it.timestamp <= cutoffMs }.takeIf { it != -1 } ?: 0

    var distM = 0.0
    for (i in (startIdx + 1) until points.size) {
        distM += haversineMeters(points[i - 1].lat, points[i - 1].lon, points[i].lat, points[i].lon)
    }
    // Null on zero distance keeps the pace division below finite.
    if (distM <= 0.0) return null
    val elapsedS = (latest.timestamp - points[startIdx].timestamp) / 1000.0
    if (elapsedS <= 0.0) return null
    // Result is seconds per km, e.g. 30 s over 100 m gives 30 / 0.1 = 300.
    return elapsedS / (distM / 1000.0)
}
