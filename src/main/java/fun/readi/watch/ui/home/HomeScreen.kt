/*
 * Builds the watch home. An effect keyed on attempt loads plans into a HomeState, and the screen
 * draws one branch per state. Loaded plans become a HorizontalPager with one page per date in the
 * day window, starting at today's index. Every page and every other state is drawn through the
 * shared homeList lambda, which adds the resume button, a GPS warning, the state's own rows, the
 * quick-start sports and Settings. Workout state comes from the app's flow, and GPS state from a
 * receiver registered while home is composed.
 */
package `fun`.readi.watch.ui.home

import android.content.IntentFilter
import android.location.LocationManager
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.ScalingLazyListScope
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.pager.HorizontalPager
import androidx.wear.compose.foundation.pager.rememberPagerState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.Card
import androidx.wear.compose.material3.CircularProgressIndicator
import androidx.wear.compose.material3.FilledTonalButton
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.data.PlanRepository
import `fun`.readi.watch.data.model.SportType
import `fun`.readi.watch.data.model.StructuredSessionDTO
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The plan's days around today as pages (opening on today), each with its sessions; below them the
 * quick-start sports and settings. While the workout service runs, home offers to resume it.
 */
@Composable
fun HomeScreen(
    planRepository: PlanRepository,
    onOpenPreWorkout: (String) -> Unit,
    onOpenStandalonePreWorkout: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenActiveWorkout: () -> Unit,
) {
    val context = LocalContext.current
    // The cast throws if the application object is not a ReadiWatchApp.
    val app = context.applicationContext as ReadiWatchApp
    var state by remember { mutableStateOf<HomeState>(HomeState.Loading) }
    var attempt by remember { mutableIntStateOf(0) }
    // Remembered once, so the pages and headers keep the date of first composition even if
    // midnight passes while home stays open.
    val today = remember { LocalDate.now() }

    // Replays saves queued while offline each time home is shown.
    LaunchedEffect(Unit, block = RetryPendingSync(app))

    // Retry increments attempt, which resets the state to Loading and runs the whole load again.
    LaunchedEffect(attempt) {
        state = HomeState.Loading
        state = loadHomeState(planRepository, today)
    }

    // collectAsState recomposes home when the flag changes, adding or removing the Resume button.
    val workoutRunning by app.isWorkoutRunning.collectAsState()

    // The !! throws if the system returns no LocationManager.
    val locationManager = remember { context.getSystemService(LocationManager::class.java)!! }
    // Seeded with the provider state at first composition; this same state object is handed to the
    // receiver.
    val isGpsEnabled = remember { mutableStateOf(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) }
    // Registered for PROVIDERS_CHANGED_ACTION. The ReceiverUnregister value is the dispose result,
    // which DisposableEffect runs when home leaves composition.
    DisposableEffect(Unit) {
        val receiver = GpsStateReceiver(locationManager, isGpsEnabled)
        context.registerReceiver(receiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        ReceiverUnregister(context, receiver)
    }

    // Shell shared by every state. shown says whether this list should take rotary focus, and
    // dayItems adds the state's rows between the GPS warning and Quick start.
    val homeList: @Composable (Boolean, ScalingLazyListScope.() -> Unit) -> Unit = { shown, dayItems ->
        val listState = rememberScalingLazyListState()
        val focusRequester = remember { FocusRequester() }
        // Focus is requested so rotary input scrolls this list. Of the day pages only the one shown
        // holds it, so it is requested each time a page becomes the current one.
        LaunchedEffect(shown) { if (shown) focusRequester.requestFocus() }

        ScalingLazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .rotaryScrollable(
                    behavior = RotaryScrollableDefaults.behavior(listState),
                    focusRequester = focusRequester,
                ),
            state = listState,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Offered on every page and in every state while the app reports a running workout.
            if (workoutRunning) {
                item { Button(onClick = onOpenActiveWorkout) { Text("Resume workout") } }
            }
            if (!isGpsEnabled.value) {
                item { Text("GPS is off", color = MaterialTheme.colorScheme.error) }
            }
            dayItems()
            item { ListHeader { Text("Quick start") } }
            val sports = SportType.entries
            // Keys come from each sport's enum name, so every button keeps the same identity
            // across recompositions.
            items(sports.size, key = SportListItemKey({ (it as SportType).name }, sports)) { index ->
                val sport = sports[index]
                // remember(sport) keeps one click action per sport instead of building a new
                // lambda on each recomposition.
                FilledTonalButton(
                    onClick = remember(sport) { SportSelectAction(onOpenStandalonePreWorkout, sport) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(sport.displayName) }
            }
            item { Button(onClick = onOpenSettings) { Text("Settings") } }
        }
    }

    when (val current = state) {
        is HomeState.PlannedDays -> {
            // Opens on todayIndex; the page count is the size of the window.
            val pagerState = rememberPagerState(initialPage = current.todayIndex) { current.dayWindow.size }
            HorizontalPager(state = pagerState) { page ->
                val date = current.dayWindow[page]
                // Sessions are looked up by LocalDate.toString, which is the ISO yyyy-MM-dd form.
                val sessions: List<Any> = PlanRepository.getSessionsForDay(current.plans, date.toString())
                // Only the current page passes true, so focus follows the page the user swipes to.
                homeList(pagerState.currentPage == page) {
                    item { DayHeaderItem(date, today) }
                    // A day with no sessions shows Rest day in place of cards.
                    if (sessions.isEmpty()) item { Text("Rest day") }
                    items(sessions.size, key = DayPageItemKey({ (it as StructuredSessionDTO).id }, sessions)) { index ->
                        SessionItemContent(sessions, onOpenPreWorkout, index)
                    }
                }
            }
        }
        // States without pages still use homeList with shown true, so quick start and Settings
        // stay reachable while loading, with no plan, or after an error.
        HomeState.Loading -> homeList(true) { item { CircularProgressIndicator() } }
        HomeState.NoPlan -> homeList(true) { item { Text("No active plan", textAlign = TextAlign.Center) } }
        is HomeState.Error -> homeList(true) {
            item { Text(current.message, textAlign = TextAlign.Center) }
            item { Button(onClick = { attempt++ }) { Text("Retry") } }
        }
    }
}

/** Active plans, the selected one's view, and the day window around [today]. */
private suspend fun loadHomeState(planRepository: PlanRepository, today: LocalDate): HomeState {
    // A failure returns an Error from the whole function, because return inside getOrElse is a
    // non-local return.
    val plans = planRepository.fetchActivePlans().getOrElse { return HomeState.Error("Could not load plans") }
    // If no plan is selected the result is NoPlan rather than an error.
    val selected = PlanRepository.resolveSelectedPlan(plans) ?: return HomeState.NoPlan
    val plan = planRepository.fetchPlanView(selected.id).getOrElse { return HomeState.Error("Could not load plan") }
    val dayWindow = PlanRepository.buildDayWindow(today)
    // Only the selected plan's view is passed, wrapped in a one-item list; todayIndex is today's
    // position in the window.
    return HomeState.PlannedDays(listOf(plan), dayWindow, dayWindow.indexOf(today))
}

/** "Today", "Yesterday", "Tomorrow", otherwise e.g. "Wed 17 Dec". */
internal fun formatDayHeader(date: LocalDate, today: LocalDate): String = when (date) {
    // Dates are compared by equality with today and its neighbours. With today a Wednesday,
    // Thursday gives Tomorrow, and Friday falls through to the pattern.
    today -> "Today"
    today.minusDays(1) -> "Yesterday"
    today.plusDays(1) -> "Tomorrow"
    else -> date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
}

/** One planned session; a session with linked workouts is marked done. */
@Composable
internal fun SessionCard(session: StructuredSessionDTO, linkedWorkouts: Boolean, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(session.title, style = MaterialTheme.typography.titleMedium)
        // Distance appears only when positive, rounded to one decimal, so 12.34 becomes 12.3 km;
        // the format uses the default locale, so the separator may be a comma.
        if (session.distanceKm > 0) Text("%.1f km".format(session.distanceKm))
        if (linkedWorkouts) Text("✓ Done", color = MaterialTheme.colorScheme.primary)
    }
}
