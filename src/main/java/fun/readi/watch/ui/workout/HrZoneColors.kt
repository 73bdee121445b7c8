package `fun`.readi.watch.ui.workout

import androidx.compose.ui.graphics.Color

/**
 * Shared HR zone-number → semantic [Color] mapping for the Continuous Heart
 * Rate numeric digit. Hex values are Tailwind palette.
 *
 * Returns `null` for a missing zone or any zone outside 1–5 so the caller
 * can fall back to a neutral theme color.
 */
fun hrZoneColor(zone: Int?): Color? = when (zone) {
    // Zone 1 stays neutral gray, so only zones 2–5 get a signal colour; 0, 6 or negative zones
    // return null.
    1 -> Color(0xFFD1D5DB)  // Tailwind gray-300
    2 -> Color(0xFF38BDF8)  // sky-400
    3 -> Color(0xFF22C55E)  // green-500
    4 -> Color(0xFFF97316)  // orange-500
    5 -> Color(0xFFEF4444)  // red-500
    else -> null
}
