/*
 * Builds the end-of-workout summary for a Wear OS watch as a scrolling, centered black screen. It
 * only formats and lays out the values it is given and computes no statistics itself. The rows are
 * the heading, the distance with the elapsed time, the average pace, an optional heart-rate row,
 * an optional coach-message count and a Done button that calls onDone. When isStandalone is true,
 * the heading is followed by a save-status row, and SaveStatusIndicator picks one look for each
 * SaveState case.
 */
package `fun`.readi.watch.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.CircularProgressIndicator
import androidx.wear.compose.material3.Text

/**
 * Shared palette: Emerald marks a finished save, HrRed serves both the heart-rate row and a failed
 * save, and SegmentGray colors secondary text.
 */
private val Emerald = Color(0xFF50C878)
private val HrRed = Color(0xFFEF4444)
private val SegmentGray = Color(0xFFAAAAAA)

@Composable
fun SummaryScreen(
    durationSeconds: Long,
    distanceMeters: Double,
    avgPaceSecPerKm: Double?,
    avgHeartRate: Int?,
    coachMessageCount: Int,
    saveState: SaveState,
    isStandalone: Boolean = false,
    onDone: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        ScalingLazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "Workout complete",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // When isStandalone is false, saveState is still a required parameter but is
                    // never read, so no save status is shown.
                    if (isStandalone) {
                        Spacer(modifier = Modifier.height(4.dp))
                        SaveStatusIndicator(saveState)
                    }
                }
            }
            item {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Meters are divided by 1000 and rounded to two decimals, so 5234.0 shows as
                    // "5.23 km". String.format uses the default locale, so some devices show a
                    // comma as the decimal separator.
                    Text(
                        text = "%.2f km".format(distanceMeters / 1000.0),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // Integer division splits the total into fields, so 3725 s gives 1 h, 2 min
                    // and 5 s. Minutes and seconds are reduced modulo 3600 and 60 so that each
                    // field stays in range.
                    val hours = durationSeconds / 3600
                    val minutes = (durationSeconds % 3600) / 60
                    val seconds = durationSeconds % 60
                    // The hours field appears only from one hour up, so 3725 s shows "1:02:05" and
                    // 725 s shows "12:05". Minutes are zero-padded only when hours are shown.
                    Text(
                        text = if (hours > 0) {
                            "%d:%02d:%02d".format(hours, minutes, seconds)
                        } else {
                            "%d:%02d".format(minutes, seconds)
                        },
                        color = SegmentGray,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            item {
                // toLong truncates rather than rounds, so 330.9 s/km becomes 330 and shows "5:30
                // /km". A null pace shows the dashed placeholder, so this row is always present.
                val paceText = avgPaceSecPerKm?.let {
                    val totalSeconds = it.toLong()
                    "%d:%02d /km".format(totalSeconds / 60, totalSeconds % 60)
                } ?: "--:-- /km"
                Text(
                    text = paceText,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // The heart-rate item is added only for a non-null value, so the list has no empty gap
            // when heart rate is missing.
            if (avgHeartRate != null) {
                item {
                    Text(
                        text = "$avgHeartRate bpm",
                        color = HrRed,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Zero or a negative count leaves this row out completely.
            if (coachMessageCount > 0) {
                item {
                    Text(
                        text = "$coachMessageCount coach messages",
                        color = SegmentGray,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            item {
                Button(onClick = onDone) {
                    Text(text = "Done")
                }
            }
        }
    }
}

/**
 * Save state indicator showing current sync status.
 *
 * - Saving: Circular spinner with "Saving..." text
 * - Saved: "Saved" text with checkmark
 * - Queued: Orange-toned "Saved locally — syncs when online"
 * - Error: Red "Save failed" text
 */
@Composable
private fun SaveStatusIndicator(saveState: SaveState) {
    // Each SaveState case shows exactly one of four layouts: a spinner with a label, or a single
    // colored line of text.
    when (saveState) {
        SaveState.Saving -> {
            // Saving puts a small 20 dp spinner above its label, with a 4 dp gap between them.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Saving...",
                    color = SegmentGray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        SaveState.Saved -> {
            Text(
                text = "✓ Saved",
                color = Emerald,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
        SaveState.Queued -> {
            // This orange is written inline rather than taken from the shared palette. It marks a
            // save that is stored locally and not yet synced.
            Text(
                text = "Saved locally — syncs when online",
                color = Color(0xFFF59E0B), // warm orange tone
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
        SaveState.Error -> {
            // Error reuses HrRed, so a failed save looks like the heart-rate figure.
            Text(
                text = "Save failed",
                color = HrRed,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
