/*
 * Shows a Wear OS workout page listing the race-strategy items stored for the current session and
 * highlighting the first one still ahead of the runner. RaceStrategyPage reads a per-session map
 * from raceStrategyCacheFlow and chooses one of two empty-state screens or StrategyList. It passes
 * the live distance from WorkoutMetrics down so rows can be split into passed, next and upcoming.
 * StrategyList scrolls to the next item whenever that index changes, and StrategyRow styles each
 * row from the two flags it receives. Both computeNextZoneIndex and the row's passed check convert
 * kilometres to metres by multiplying by 1000, so the two must stay in step.
 */
package `fun`.readi.watch.ui.workout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.Text
import `fun`.readi.watch.data.RaceStrategyItemCache
import `fun`.readi.watch.data.raceStrategyCacheFlow
import `fun`.readi.watch.service.WorkoutMetrics
import java.util.Locale

/**
 * Tint for the next item: its arrow, its label and its faint row background.
 */
internal val Emerald = Color(0xFF50C878)
/**
 * Used for the distance suffix on each row and for the body text of both empty states.
 */
internal val SegmentGray = Color(0xFFAAAAAA)

/**
 * An itemType not listed here still renders, with a plain bullet in place of an emoji.
 */
fun raceStrategyEmoji(itemType: String): String = when (itemType) {
    "GEL" -> "🧪"
    "CAFFEINE_GEL" -> "☕"
    "FOOD" -> "🍽️"
    "WATER" -> "💧"
    "ISOTONIC" -> "🥤"
    "SALT" -> "🧂"
    "FRUIT" -> "🍌"
    else -> "•"
}

/**
 * An unknown itemType is shown as its raw string, so the row is never blank.
 */
fun raceStrategyLabel(itemType: String): String = when (itemType) {
    "GEL" -> "Gel"
    "CAFFEINE_GEL" -> "Caffeine Gel"
    "FOOD" -> "Food"
    "WATER" -> "Water"
    "ISOTONIC" -> "Isotonic"
    "SALT" -> "Salt"
    "FRUIT" -> "Fruit"
    else -> itemType
}

/**
 * Returns the index of the first item whose distanceKm * 1000 > distanceMeters.
 * Returns -1 if all items are passed or the list is empty.
 */
fun computeNextZoneIndex(items: List<RaceStrategyItemCache>, distanceMeters: Double): Int =
    items.indexOfFirst { it.distanceKm * 1000 > distanceMeters }

/** Returns true if the metrics mark the session as standalone or its id has the "standalone-" prefix. */
fun isStandaloneSession(metricsIsStandalone: Boolean, sessionId: String): Boolean =
    metricsIsStandalone || sessionId.startsWith("standalone-")

/**
 * The order of the when branches matters: a standalone session shows its own message even if the
 * cache holds an entry under its id. Each new metrics value recomposes the page and recomputes the
 * next index. For example, with items at 5.0 and 10.0 km and 6200 m run, 5000 > 6200 is false and
 * 10000 > 6200 is true, so the index is 1.
 */
@Composable
fun RaceStrategyPage(metrics: WorkoutMetrics, sessionId: String) {
    val context = LocalContext.current
    // Until the flow first emits, the map is empty, so cache is null and NoStrategyEmptyState is
    // shown for that moment.
    val cacheMap by context.raceStrategyCacheFlow().collectAsState(initial = emptyMap())
    val isStandalone = isStandaloneSession(metrics.isStandalone, sessionId)
    val cache = cacheMap[sessionId]

    when {
        isStandalone -> StandaloneEmptyState()
        cache == null || cache.items.isEmpty() -> NoStrategyEmptyState()
        else -> StrategyList(
            items = cache.items,
            nextZoneIndex = computeNextZoneIndex(cache.items, metrics.distanceMeters),
            distanceMeters = metrics.distanceMeters,
        )
    }
}

/**
 * A nextZoneIndex of -1 means every item is passed or the list is empty: no row is marked next and
 * no auto-scroll happens.
 */
@Composable
fun StrategyList(
    items: List<RaceStrategyItemCache>,
    nextZoneIndex: Int,
    distanceMeters: Double,
) {
    val listState = rememberScalingLazyListState()
    val focusRequester = remember { FocusRequester() }

    // Focus is requested once so that rotary crown input reaches the rotaryScrollable modifier;
    // without focus the crown does not scroll the list.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Keyed on the index, so the scroll re-runs only when the runner moves past an item, not on
    // every distance update.
    LaunchedEffect(nextZoneIndex) {
        if (nextZoneIndex >= 0) listState.animateScrollToItem(nextZoneIndex)
    }

    ScalingLazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .rotaryScrollable(RotaryScrollableDefaults.behavior(listState), focusRequester),
        contentPadding = PaddingValues(horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // isPassed uses the same threshold as computeNextZoneIndex with <= in place of >, so an
        // item counts as either passed or ahead and never both. At exactly 5000 m, a 5.0 km item
        // is passed.
        items(items.size) { index ->
            val item = items[index]
            StrategyRow(
                item = item,
                isNext = index == nextZoneIndex,
                isPassed = item.distanceKm * 1000 <= distanceMeters,
            )
        }
    }
}

/**
 * A next row gets the tint and arrow and is never dimmed. Passed rows drop to 0.4 alpha. The
 * !isNext guard keeps the next row at full opacity even if a caller sets both flags.
 */
@Composable
fun StrategyRow(item: RaceStrategyItemCache, isNext: Boolean, isPassed: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isNext) Modifier.background(
                    Emerald.copy(alpha = 0.12f),
                    RoundedCornerShape(8.dp),
                ) else Modifier,
            )
            .then(if (isPassed && !isNext) Modifier.alpha(0.4f) else Modifier)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isNext) {
            Text(
                text = "▶",
                color = Emerald,
                fontSize = 11.sp,
            )
        }
        Text(
            text = raceStrategyEmoji(item.itemType),
            fontSize = 13.sp,
        )
        Text(
            text = raceStrategyLabel(item.itemType),
            color = if (isNext) Emerald else Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so 21.0975
        // becomes "· 21.1 km".
        Text(
            text = "· %.1f km".format(Locale.US, item.distanceKm),
            color = SegmentGray,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

/**
 * Shown whenever the session is standalone, whatever the cache holds. The message is split over
 * separate Text lines to fit a round screen.
 */
@Composable
private fun StandaloneEmptyState() {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            Text(
                text = "Race Strategy",
                color = Color.White,
                fontSize = 13.sp,
            )
            Text(
                text = "only shows up during",
                color = SegmentGray,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "a planned workout",
                color = SegmentGray,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "with a strategy attached.",
                color = SegmentGray,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Add one on the web.",
                color = SegmentGray,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Covers both a missing cache entry for this sessionId and an entry whose item list is empty.
 */
@Composable
private fun NoStrategyEmptyState() {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.padding(horizontal = 16.dp),
        ) {
            Text(
                text = "Race Strategy",
                color = Color.White,
                fontSize = 13.sp,
            )
            Text(
                text = "No strategy for",
                color = SegmentGray,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "this session.",
                color = SegmentGray,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Build one on the web.",
                color = SegmentGray,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
