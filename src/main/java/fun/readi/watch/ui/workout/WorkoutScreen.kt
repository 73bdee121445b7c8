/*
 * Binds the workout foreground service and shows the live workout UI once the connection fills in
 * the service. Until then it renders nothing. In ambient mode it shows the ambient layout instead.
 * Otherwise, in this order, it shows the field picker for a grid cell being edited, the segment
 * detail list, or the pager. The keep-screen-on setting and the grid layout come from stored
 * flows. The window flag follows the stored keep-screen-on value. Each grid cell asks
 * segmentAwareModeFor whether a planned segment replaces its plain value with a countdown or a
 * coloured pace target.
 */
package `fun`.readi.watch.ui.workout

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import `fun`.readi.watch.data.WorkoutDataKeys
import `fun`.readi.watch.data.workoutDataStore
import `fun`.readi.watch.service.FlatSegment
import `fun`.readi.watch.service.SegmentTracker
import `fun`.readi.watch.service.WorkoutForegroundService
import `fun`.readi.watch.service.WorkoutMetrics
import `fun`.readi.watch.ui.theme.LocalBurnInProtection
import `fun`.readi.watch.ui.theme.LocalIsAmbient
import kotlinx.coroutines.launch

/**
 * The active workout screen. It binds WorkoutForegroundService for its lifetime and shows the
 * ambient layout in ambient mode; otherwise a pager of controls, data grid, segment ring (planned
 * sessions only) and race strategy that opens on the data grid.
 */
@Composable
fun WorkoutScreen(
    onFinishWorkout: () -> Unit,
    onEndEarly: () -> Unit,
    onNavigateToSettings: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null until WorkoutServiceConnection sets it, which triggers the recomposition that gets past
    // the binding check.
    val serviceState = remember { mutableStateOf<WorkoutForegroundService?>(null) }
    val connection = remember { WorkoutServiceConnection(serviceState) }
    // Keyed on Unit, so the bind happens once while the screen stays composed; BIND_AUTO_CREATE
    // creates the service if it is not running.
    DisposableEffect(Unit) {
        context.bindService(
            Intent(context, WorkoutForegroundService::class.java),
            connection,
            Context.BIND_AUTO_CREATE,
        )
        // A DisposableEffect block must end in a DisposableEffectResult, so this value is what
        // runs when the screen leaves composition.
        ServiceUnbindEffect(context, connection)
    }

    // The toggle writes the inverse of this value; the stored value flows back into it.
    val keepScreenOn = remember { mutableStateOf(false) }
    // Collects for the screen's whole lifetime; a missing key counts as false.
    LaunchedEffect(Unit) {
        context.workoutDataStore.data.collect {
            keepScreenOn.value = it[WorkoutDataKeys.KEEP_SCREEN_ON_KEY] ?: false
        }
    }
    // Keyed on the value, so each change disposes the previous effect and runs this one again; the
    // flag is added only while the value is true.
    DisposableEffect(keepScreenOn.value) {
        // If the context is not an Activity, activity is null and no window flag is touched.
        val activity = context as? Activity
        if (keepScreenOn.value) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        KeepScreenOnEffect(activity)
    }

    // Shows DEFAULT_GRID until the stored grid config is loaded.
    val gridConfig = remember { context.loadGridConfig() }.collectAsState(initial = DEFAULT_GRID)

    // Every composable call below waits until binding sets the service.
    val service = serviceState.value ?: return // wait for binding
    val metrics by service.metrics.collectAsState()

    // Ambient mode is checked first, so neither the picker nor the pager is shown while ambient.
    if (LocalIsAmbient.current) {
        AmbientLayout(metrics, LocalBurnInProtection.current, gridConfig.value)
        return
    }

    val planned = service.segmentPlan.isNotEmpty()
    // A planned session adds the segment ring page. Pages run controls 0, grid 1, ring 2, then
    // race strategy last. With 3 pages, page 2 is the race strategy.
    val pagerState = rememberPagerState { if (planned) 4 else 3 }
    LaunchedEffect(Unit) { scrollToSecondPage(pagerState) }
    // Index of the grid cell whose field is being chosen; null means no picker is open.
    var editingCell by remember { mutableStateOf<Int?>(null) }
    val showSegmentsDetail = remember { mutableStateOf(false) }
    val segmentsDragHandler = remember { SegmentsDragHandler(showSegmentsDetail) }

    // While a cell is being edited the picker replaces the whole screen, and back closes it
    // without a change.
    editingCell?.let { idx ->
        BackHandler { editingCell = null }
        val listState = rememberScalingLazyListState()
        val focusRequester = remember { FocusRequester() }
        // Focus is requested so rotary input scrolls this list.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
        ScalingLazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .rotaryScrollable(RotaryScrollableDefaults.behavior(listState), focusRequester),
            state = listState,
        ) {
            // One button per DataField entry. A tap closes the picker first, then stores the
            // chosen field in slot idx in the background.
            items(DataField.entries.size) { i ->
                val field = DataField.entries[i]
                Button(
                    onClick = {
                        editingCell = null
                        scope.launch { updateGridField(context, gridConfig, idx, field) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(field.label) }
            }
        }
        return
    }

    // Set by tapping the segment ring; the detail list replaces the screen until back clears it.
    if (showSegmentsDetail.value) {
        BackHandler { showSegmentsDetail.value = false }
        // Built once for the current segment index and metrics, then called once per segment index
        // in the list.
        val item = SegmentDetailItem(service.segmentPlan, metrics.currentSegmentIndex, metrics)
        val listState = rememberScalingLazyListState()
        val focusRequester = remember { FocusRequester() }
        // Focus is requested so rotary input scrolls this list.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
        ScalingLazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .rotaryScrollable(RotaryScrollableDefaults.behavior(listState), focusRequester),
            state = listState,
        ) {
            items(service.segmentPlan.size) { index -> item(this, index) }
        }
        return
    }

    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
        when {
            page == 0 -> {
                val listState = rememberScalingLazyListState()
                val focusRequester = remember { FocusRequester() }
                // Focus is requested so rotary input scrolls this list, each time its page becomes the
                // one shown (the race strategy page requests it for its own list).
                val shown = pagerState.currentPage == 0
                // Keyed on shown, so focus is requested again each time page 0 becomes the current
                // page.
                LaunchedEffect(shown) { if (shown) focusRequester.requestFocus() }
                ScalingLazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .rotaryScrollable(RotaryScrollableDefaults.behavior(listState), focusRequester),
                    state = listState,
                ) {
                    item {
                        Button(
                            onClick = { scope.launch { saveKeepScreenOn(context, keepScreenOn) } },
                            modifier = Modifier.fillMaxWidth(),
                            secondaryLabel = { Text(if (keepScreenOn.value) "On" else "Off") },
                        ) { Text("Keep screen on") }
                    }
                    item {
                        Button(onClick = onNavigateToSettings, modifier = Modifier.fillMaxWidth()) {
                            Text("Settings")
                        }
                    }
                    item {
                        Button(
                            onClick = { scope.launch { stopWorkoutService(service, onFinishWorkout) } },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Finish") }
                    }
                    item {
                        Button(
                            onClick = { scope.launch { discardWorkout(service, context, onEndEarly) } },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Discard") }
                    }
                }
            }
            // Tapping a grid cell opens the field picker for that cell's index.
            page == 1 -> DataGrid(gridConfig.value, metrics, service) { editingCell = it }
            // Checked before the else branch, so page 2 shows the ring only for planned sessions.
            planned && page == 2 -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { showSegmentsDetail.value = true }
                    .pointerInput(Unit, segmentsDragHandler),
                contentAlignment = Alignment.Center,
            ) {
                SegmentProgressRing(service.segmentPlan, metrics.distanceMeters)
                Text(metrics.currentSegmentLabel)
            }
            else -> RaceStrategyPage(metrics, service.sessionId)
        }
    }
}

/** The six grid cells in the ambient layout's arrangement, with the HR zone bar below. */
@Composable
private fun DataGrid(
    fields: List<DataField>,
    metrics: WorkoutMetrics,
    service: WorkoutForegroundService,
    onCellClick: (Int) -> Unit,
) {
    // Every cell is clickable with its own index, so the picker knows which slot to replace. The
    // grid reads indices 0 to 5, so fields needs at least six entries.
    @Composable
    fun cell(idx: Int, fontSize: TextUnit, modifier: Modifier) =
        GridCell(fields[idx], metrics, service.segmentPlan, fontSize, modifier.clickable { onCellClick(idx) })

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        cell(0, 28.sp, Modifier.fillMaxWidth().weight(1f))
        // Rows start at 1 and 3, giving the pairs (1, 2) and (3, 4) between the full-width cells 0
        // and 5.
        for (row in listOf(1, 3)) {
            Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                cell(row, 22.sp, Modifier.weight(1f).fillMaxHeight())
                cell(row + 1, 22.sp, Modifier.weight(1f).fillMaxHeight())
            }
        }
        cell(5, 28.sp, Modifier.fillMaxWidth().weight(1f))
        // The heart-rate zone bar sits below all six cells.
        HrZoneBar(service.hrZones, metrics.currentHeartRate, Modifier.padding(horizontal = 24.dp))
    }
}

/** A planned segment's countdown or pace target overrides the plain value (see segmentAwareModeFor). */
@Composable
private fun GridCell(
    field: DataField,
    metrics: WorkoutMetrics,
    segmentPlan: List<FlatSegment>,
    fontSize: TextUnit,
    modifier: Modifier,
) {
    // A non-null mode means the current segment exists and carries the data for it, which the !!
    // below relies on.
    val mode = segmentAwareModeFor(field, metrics, segmentPlan)
    val segment = segmentPlan.getOrNull(metrics.currentSegmentIndex)
    val plainColor = MaterialTheme.colorScheme.onSurface
    val value = when (mode) {
        // Remaining seconds are the planned minutes times 60 minus the segment's elapsed seconds,
        // clamped at 0. For example, 2.5 min is 150 s, and 40 s elapsed leaves 110 s.
        SegmentAwareMode.TIMER_COUNTDOWN -> formatElapsed(
            ((segment!!.durationMinutes!! * 60).toLong() - metrics.segmentElapsedDurationSeconds).coerceAtLeast(0),
        )
        // Remaining metres are the planned km times 1000 minus metres run. For example, 1.2 km
        // with 450 m run leaves 750. This value is not clamped here.
        SegmentAwareMode.DISTANCE_COUNTDOWN ->
            formatRemainingKm(segment!!.distanceKm!! * 1000.0 - metrics.segmentElapsedDistanceMeters)
        else -> field.formatValue(metrics)
    }
    // The comparison stays null without an average pace, and then the pace cell uses the plain
    // colour.
    val comparison = if (mode == SegmentAwareMode.PACE_TARGET) metrics.avgPaceSecPerKm
        ?.let { SegmentTracker.comparePaceToTarget(it, segment!!.targetPace!!, segment.targetPaceMax) } else null
    // Workout second since the pace came within the target; a new segment starts the count again.
    val inRangeSince = remember(metrics.currentSegmentIndex) { arrayOfNulls<Long>(1) }
    // The first second within the target is kept while the pace stays within range, and any other
    // status clears it.
    inRangeSince[0] = if (comparison?.status == "within") inRangeSince[0] ?: metrics.elapsedSeconds else null
    val color = when (mode) {
        SegmentAwareMode.TIMER_COUNTDOWN, SegmentAwareMode.DISTANCE_COUNTDOWN -> CountdownBlue
        SegmentAwareMode.PACE_TARGET -> comparison?.let {
            // Green needs PACE_TARGET_IN_RANGE_SECONDS held. If in range since 100 s, it shows red
            // at 109 and green from 110.
            val held = inRangeSince[0]?.let { metrics.elapsedSeconds - it >= PACE_TARGET_IN_RANGE_SECONDS }
            if (held == true) OnPaceGreen else OffPaceRed
        } ?: plainColor
        // Without an override, only the HR cell takes a zone colour, and only if hrZoneColor
        // returns one.
        null -> if (field == DataField.HR) hrZoneColor(metrics.currentHrZone) ?: plainColor else plainColor
    }
    val countdown = mode == SegmentAwareMode.TIMER_COUNTDOWN || mode == SegmentAwareMode.DISTANCE_COUNTDOWN
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The ▼ marks a value that counts down.
        Text(text = if (countdown) "${field.label} ▼" else field.label, color = Color(0xFF888888), fontSize = 10.sp)
        Text(text = value, color = color, fontSize = fontSize, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
