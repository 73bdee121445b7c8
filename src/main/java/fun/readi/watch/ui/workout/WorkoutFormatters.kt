package `fun`.readi.watch.ui.workout

/**
 * Hours appear only when nonzero: 3725 gives "1:02:05", 125 gives "2:05".
 */
fun formatElapsed(totalSeconds: Long): String {
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

fun formatPace(secPerKm: Double): String {
    // toLong truncates rather than rounds, so 330.9 s/km shows "5:30".
    val total = secPerKm.toLong()
    val min = total / 60
    val sec = total % 60
    return "%d:%02d".format(min, sec)
}

/** Parses "M:SS" or "M:SS/km" into seconds per km. Returns null if invalid. */
fun parseTargetPaceSecPerKm(pace: String?): Double? {
    if (pace.isNullOrBlank()) return null
    val cleaned = pace.replace("/km", "").trim()
    val parts = cleaned.split(":")
    if (parts.size != 2) return null
    val m = parts[0].toIntOrNull() ?: return null
    val s = parts[1].toIntOrNull() ?: return null
    // Seconds must be 0..59, so "5:75" is rejected rather than read as 6:15.
    if (m < 0 || s !in 0..59) return null
    return (m * 60 + s).toDouble()
}

/**
 * Formats the remaining planned distance: meters -> km, two decimals,
 * trimmed at 0.01. The value is not clamped, so negative (overshot)
 * remaining stays negative.
 */
fun formatRemainingKm(remainingMeters: Double): String {
    if (!remainingMeters.isFinite()) return "--"
    val km = remainingMeters / 1000.0
    // Small positive remainders read as "0.01" instead of "0.00".
    val display = if (km > 0.0 && km <= 0.01) 0.01 else km
    return String.format(java.util.Locale.US, "%.2f", display)
}

/** Signed m:ss pace delta: "+0:18", "-0:12", "0:00" for zero. */
fun formatPaceDelta(deltaSec: Double): String {
    if (!deltaSec.isFinite()) return "--:--"
    // Rounding happens before the sign check, so 0.4 gives "0:00" and 17.6 gives "+0:18".
    val total = kotlin.math.round(deltaSec).toLong()
    val sign = when {
        total > 0 -> "+"
        total < 0 -> "-"
        else -> ""
    }
    val abs = kotlin.math.abs(total)
    val m = abs / 60
    val s = abs % 60
    return "$sign%d:%02d".format(m, s)
}
