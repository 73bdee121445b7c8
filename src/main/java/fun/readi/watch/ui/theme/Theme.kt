package `fun`.readi.watch.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.wear.compose.material3.ColorScheme
import androidx.wear.compose.material3.MaterialTheme

/** True when the watch is in Ambient Mode (wrist-down, low-power display). */
val LocalIsAmbient = staticCompositionLocalOf { false }

/** True when burn-in protection requires shifting UI elements to avoid pixel lock-in. */
val LocalBurnInProtection = staticCompositionLocalOf { false }

/** Counter of ambient update ticks, so composables can observe ambient refreshes. */
val LocalAmbientUpdateCount = staticCompositionLocalOf { 0 }

/**
 * Only these five roles are overridden; every other role keeps the Wear Material 3 default.
 */
private val ReadiColorScheme = ColorScheme(
    primary = Color(0xFF50C878),
    onPrimary = Color.White,
    onSurface = Color.White,
    background = Color.Black,  // pure black → AMOLED off = much lower power on wearables
    onBackground = Color.White,
)

/** Wraps the full screen content with pure-black background + white text. */
@Composable
fun ReadiWatchTheme(content: @Composable () -> Unit) {
    // This wrapper provides none of the ambient or burn-in locals, so readers see false and 0
    // unless an outer provider sets them.
    MaterialTheme(
        colorScheme = ReadiColorScheme,
        typography = ReadiTypography,
        content = content,
    )
}
