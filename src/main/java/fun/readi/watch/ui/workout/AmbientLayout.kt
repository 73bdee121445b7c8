/*
 * Draws the always-on ambient workout screen from the first six entries of gridFields, each
 * rendered by AmbientMetricCell with the same WorkoutMetrics. AmbientLayout reads the ambient tick
 * from LocalAmbientUpdateCount and uses it as the key for a random screen offset. Four equally
 * weighted bands share the height left after three 1dp dividers. All colors are fixed grays and
 * white.
 */
package `fun`.readi.watch.ui.workout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material3.Text
import `fun`.readi.watch.service.WorkoutMetrics
import `fun`.readi.watch.ui.theme.LocalAmbientUpdateCount
import kotlin.random.Random

/**
 * Ambient display — always-on mode.
 *
 * 1 duży pole (góra) + 2 rzędy po 2 pola + 1 duże pole (dół).
 * Burn-in protection: przesunięcie do ±5dp w poziomie i ±2dp w pionie co każdy refresh tick.
 * Bez animacji. Monochromatyczny styl z dividerami.
 */
@Composable
fun AmbientLayout(
    metrics: WorkoutMetrics,
    burnInProtection: Boolean,
    gridFields: List<DataField>,
) {
    // Fewer than six fields draws nothing at all, and any entries past index 5 are ignored, so
    // callers must always supply at least six.
    if (gridFields.size < 6) return
    // Used only as the remember key below, so a new offset is drawn when the tick changes;
    // recompositions within one tick reuse the same offset.
    val ambientTick = LocalAmbientUpdateCount.current

    // Burn-in protection: przemieszczenie ±5dp poziomo, ±2dp pionowo
    val offsetX = remember(ambientTick) {
        // The upper bound of nextInt is exclusive, so this yields -5..5 inclusive (11 values);
        // with protection off the offset stays 0dp.
        if (burnInProtection) Random.nextInt(-5, 6).dp else 0.dp
    }
    val offsetY = remember(ambientTick) {
        // Likewise -2..2 inclusive.
        if (burnInProtection) Random.nextInt(-2, 3).dp else 0.dp
    }

    // The offset is applied before the padding, so the 8dp horizontal inset moves with it: content
    // starts between 3dp and 13dp from the left edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .offset(x = offsetX, y = offsetY)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Pole 1 — duże (góra)
        AmbientMetricCell(
            field = gridFields[0],
            metrics = metrics,
            fontSize = 40.sp,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )

        // Divider
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AmbientDivider),
        )

        // Rząd 1: Pola 2-3
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Both cells have weight 1f, so they split the row width equally after the 1dp divider
            // is taken out.
            AmbientMetricCell(
                field = gridFields[1],
                metrics = metrics,
                fontSize = 28.sp,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // fillMaxHeight makes the vertical divider span the full row band height.
            Box(Modifier.width(1.dp).fillMaxHeight().background(AmbientDivider))
            AmbientMetricCell(
                field = gridFields[2],
                metrics = metrics,
                fontSize = 28.sp,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }

        // Divider
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AmbientDivider),
        )

        // Rząd 2: Pola 4-5
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            AmbientMetricCell(
                field = gridFields[3],
                metrics = metrics,
                fontSize = 28.sp,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            Box(Modifier.width(1.dp).fillMaxHeight().background(AmbientDivider))
            AmbientMetricCell(
                field = gridFields[4],
                metrics = metrics,
                fontSize = 28.sp,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }

        // Divider
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AmbientDivider),
        )

        // Pole 6 — duże (dół)
        AmbientMetricCell(
            field = gridFields[5],
            metrics = metrics,
            fontSize = 36.sp,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
    }
}

/**
 * Stacks an uppercased 9sp gray label above the field's value, formatted from metrics by the field
 * itself, in bold white at the caller's size (40, 28 or 36sp). Both are centered within whatever
 * size the caller's modifier gives.
 */
@Composable
private fun AmbientMetricCell(
    field: DataField,
    metrics: WorkoutMetrics,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = field.label.uppercase(),
            color = AmbientLabel,
            fontSize = 9.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            text = field.formatValue(metrics),
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Opaque gray shades (alpha FF); the divider is darker than the label text.
 */
private val AmbientDivider = Color(0xFF222222)
private val AmbientLabel = Color(0xFF888888)
