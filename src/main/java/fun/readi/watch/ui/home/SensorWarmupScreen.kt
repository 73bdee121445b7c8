package `fun`.readi.watch.ui.home

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.wear.compose.foundation.ExperimentalWearFoundationApi
import androidx.wear.compose.foundation.lazy.AutoCenteringParams
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.CircularProgressIndicator
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import `fun`.readi.watch.data.pairedHrDeviceFlow
import `fun`.readi.watch.service.GpsStatus
import `fun`.readi.watch.service.WorkoutForegroundService
import kotlinx.coroutines.delay

/**
 * This composable binds WorkoutForegroundService for the screen's lifetime. Leaving without
 * confirming reports onCancelled, except while the external-HR picker is open.
 */
@OptIn(ExperimentalWearFoundationApi::class)
@Composable
fun SensorWarmupScreen(
    onStarted: () -> Unit,
    onCancelled: () -> Unit,
    onPairExternalHr: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // Service binding for GPS / permission / confirm observation.
    val serviceState = remember { mutableStateOf<WorkoutForegroundService?>(null) }
    val connection = remember {
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                (binder as? WorkoutForegroundService.LocalBinder)?.let {
                    // Any binder that is not a LocalBinder leaves the service null, so the screen
                    // stays blank.
                    serviceState.value = it.getService()
                }
            }
            /**
             * On disconnect the service goes back to null, and the early return below hides the
             * content again.
             */
            override fun onServiceDisconnected(name: ComponentName?) { serviceState.value = null }
        }
    }
    // This is held as a remembered state object rather than a plain local. That way onDispose and
    // onStart read its value at the moment they run, not a copy captured at first composition.
    val hasConfirmedRef = remember { mutableStateOf(false) }
    // Forward-navigation flag for the picker route. When the user taps the
    // paired-HR row, this flips to `true`; when we return from the picker
    // via ON_RESUME we reset it.
    val forwardNavInProgress = remember { mutableStateOf(false) }
    var timeoutElapsed by remember { mutableStateOf(false) }
    var hrPermissionGrantedNow by remember { mutableStateOf(false) }
    // Wear permanently denied BODY_SENSORS after the first denial — launching
    // `permissionLauncher` again is a silent no-op. Tracked here so the row can swap
    // to a settings affordance on subsequent taps, and we re-check
    // `ContextCompat.checkSelfPermission` on ON_RESUME to detect a Settings-route grant.
    var wristHrPermanentlyDenied by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        val cmd = Intent(context, WorkoutForegroundService::class.java)
        context.bindService(cmd, connection, Context.BIND_AUTO_CREATE)
        onDispose {
            // This pairs with the bindService call above. It runs on every dispose, including
            // confirm, cancel and the trip to the picker.
            context.unbindService(connection)
            // If the user backs out before tapping Start, report the cancel.
            // Skip when leaving for the picker — we'll be right back.
            if (!hasConfirmedRef.value && !forwardNavInProgress.value) {
                onCancelled()
            }
        }
    }

    // Reset forwardNavInProgress when the screen returns to the foreground
    // (back from the picker). Combined with the dispose-skip above, this keeps
    // the picker round-trip from counting as a cancel.
    //
    // Also re-checks the wrist HR permission after a permanent denial: if the
    // user granted it from the system settings meanwhile, reflect the
    // now-granted state in the row and enable wrist HR on the service.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // The observer is created once per lifecycleOwner. It still sees current values because
        // wristHrPermanentlyDenied and forwardNavInProgress are state reads, not captured copies.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                forwardNavInProgress.value = false
                // The permission is re-checked only after a permanent denial. Every other grant
                // arrives through permissionLauncher's result.
                if (wristHrPermanentlyDenied &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BODY_SENSORS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    wristHrPermanentlyDenied = false
                    hrPermissionGrantedNow = true
                    // If the service is not bound yet, this call is skipped, but
                    // hrPermissionGrantedNow still marks the row as enabled.
                    serviceState.value?.enableWristHr()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // After 30s without confirming, the content pulses the start button and
    // may show a hint about what is still missing.
    LaunchedEffect(Unit) {
        // This is 30 000 ms, or 30 s, counted from when the screen enters composition. The flag is
        // never reset.
        delay(30_000L)
        timeoutElapsed = true
    }

    // Permission request for wrist HR (BODY_SENSORS plus ACTIVITY_RECOGNITION).
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { grants ->
            val hrGranted = grants[Manifest.permission.BODY_SENSORS] == true
            if (hrGranted) {
                hrPermissionGrantedNow = true
                wristHrPermanentlyDenied = false
                // Let the running service read the wrist-HR sensor.
                serviceState.value?.enableWristHr()
            } else {
                // Once the system stops offering a rationale, further
                // `launch()` calls are silent no-ops — treat that as a
                // permanent denial.
                val activity = context as? Activity
                // When context is not an Activity, the denial is never marked permanent, so later
                // taps keep firing the launcher.
                if (activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.BODY_SENSORS
                    )
                ) {
                    wristHrPermanentlyDenied = true
                }
            }
        }
    )

    // Tap handler for the "Heart rate (wrist)" row. After permanent denial it opens
    // the app details page via ACTION_APPLICATION_DETAILS_SETTINGS so the user can
    // re-enable the permission. Otherwise we re-fire the launcher.
    val onWristHrRowTap: () -> Unit = {
        if (wristHrPermanentlyDenied) {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            ).apply {
                data = Uri.fromParts(
                    "package",
                    context.packageName,
                    null
                )
                // NEW_TASK lets startActivity work when context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // startActivity throws when no activity handles the intent, for example
            // ActivityNotFoundException. The tap then does nothing.
            try {
                context.startActivity(intent)
            } catch (_: Exception) {
                // Settings may not be reachable; ignore.
            }
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.BODY_SENSORS,
                    Manifest.permission.ACTIVITY_RECOGNITION,
                )
            )
        }
    }

    // Nothing renders until onServiceConnected sets the service. The binding, lifecycle observer,
    // timeout and permission launcher are all declared above this return, so they run and keep
    // their state while the screen is still blank.
    val service = serviceState.value ?: return // wait for binding

    val metrics by service.metrics.collectAsState()
    // The initial value is null, so "No HR sensor paired" shows until the flow's first emission.
    val pairedDevice by context.pairedHrDeviceFlow().collectAsState(initial = null)

    // hrPermissionGrantedNow covers the gap between a grant on this screen and the service
    // reporting hrPermissionGranted in its metrics.
    val hrEnabled = metrics.hrPermissionGranted || hrPermissionGrantedNow

    SensorWarmupContent(
        gpsStatus = metrics.gpsStatus,
        hrEnabled = hrEnabled,
        currentHeartRate = metrics.currentHeartRate,
        wristHrPermanentlyDenied = wristHrPermanentlyDenied,
        pairedDeviceName = pairedDevice?.name,
        currentExternalHeartRate = metrics.currentExternalHeartRate,
        timeoutElapsed = timeoutElapsed,
        onStart = {
            if (!hasConfirmedRef.value) {
                // The flag is set before onStarted(), which can dispose this screen. If it were
                // set later, the dispose handler would see an unconfirmed screen and report a
                // cancel. The flag also makes repeated taps call confirmStart() once.
                hasConfirmedRef.value = true
                service.confirmStart()
                onStarted()
            }
        },
        onCancel = {
            if (!hasConfirmedRef.value) {
                // The tap reports the cancel itself, so the flag keeps the dispose handler from
                // reporting it a second time.
                hasConfirmedRef.value = true
                onCancelled()
            }
        },
        onPairExternalHr = {
            // Mark forward-nav before leaving. The next ON_RESUME
            // (back from picker) flips the flag off again.
            forwardNavInProgress.value = true
            onPairExternalHr()
        },
        onWristHrTap = onWristHrRowTap,
        modifier = modifier,
    )
}

/**
 * This renders the warm-up list from plain values. All state and side effects stay in
 * SensorWarmupScreen.
 */
@OptIn(ExperimentalWearFoundationApi::class)
@Composable
private fun SensorWarmupContent(
    gpsStatus: GpsStatus,
    hrEnabled: Boolean,
    currentHeartRate: Int?,
    wristHrPermanentlyDenied: Boolean,
    pairedDeviceName: String?,
    currentExternalHeartRate: Int?,
    timeoutElapsed: Boolean,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onPairExternalHr: () -> Unit,
    onWristHrTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberScalingLazyListState()
    val focusRequester = remember { FocusRequester() }
    // Focus is requested so rotary input scrolls this list.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // One short pulse of the start button once the timeout has elapsed.
    var pulseUp by remember { mutableStateOf(false) }
    // The effect is keyed on timeoutElapsed, so it pulses once when the flag turns true. It goes
    // up for 300 ms, matching the tween, then back to 1f.
    LaunchedEffect(timeoutElapsed) {
        if (timeoutElapsed) {
            pulseUp = true
            delay(300L)
            pulseUp = false
        }
    }
    // The scale goes from 1f to 1.05f, so the button grows 5% at the peak of the pulse.
    val pulseScale by animateFloatAsState(
        targetValue = if (pulseUp) 1.05f else 1f,
        animationSpec = tween(durationMillis = 300, easing = LinearOutSlowInEasing),
        label = "startAnywayPulse",
    )

    // After the timeout, name the sensor that is most likely still holding things up.
    val hintText = when {
        !timeoutElapsed -> null
        gpsStatus != GpsStatus.LOCKED -> "GPS may not lock indoors"
        currentExternalHeartRate == null && pairedDeviceName != null -> "Try moving the strap closer"
        else -> null
    }

    ScalingLazyColumn(
        modifier = modifier
            .fillMaxSize()
            .rotaryScrollable(
                behavior = RotaryScrollableDefaults.behavior(scrollableState = listState),
                focusRequester = focusRequester,
            ),
        state = listState,
        horizontalAlignment = Alignment.CenterHorizontally,
        autoCentering = AutoCenteringParams(itemIndex = 0),
    ) {
        item {
            Text(
                text = "Warming up…",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        item {
            SensorRow(
                icon = "📍",
                label = "GPS",
                status = when (gpsStatus) {
                    // This when is used as a value, so it must cover every GpsStatus. A new enum
                    // constant will not compile until it is handled here.
                    GpsStatus.LOCKED -> SensorStatus.Connected("Locked")
                    GpsStatus.ACQUIRING -> SensorStatus.Searching
                    GpsStatus.UNAVAILABLE -> SensorStatus.Unavailable("Denied")
                },
                onClick = null,
            )
        }
        item {
            // The row doubles as a permission request: tap while the permission
            // isn't granted to fire the launcher. Once granted, the status becomes
            // the live BPM. After a permanent denial the row points the user to
            // the system settings, which the tap opens.
            val hasReading = currentHeartRate != null
            val status = when {
                // A grant made elsewhere sets hrEnabled and overrides the permanent-denial text.
                // "Stand by…" means the permission is granted but no reading has arrived yet.
                wristHrPermanentlyDenied && !hrEnabled ->
                    SensorStatus.Unavailable("Enable in settings")
                !hrEnabled ->
                    SensorStatus.Action("Tap to enable")
                hasReading ->
                    SensorStatus.Connected("${currentHeartRate} bpm")
                else ->
                    SensorStatus.Action("Stand by…")
            }
            SensorRow(
                icon = "❤",
                label = "Heart rate (wrist)",
                status = status,
                onClick = onWristHrTap,
            )
        }
        item {
            SensorRow(
                icon = "💓",
                label = when {
                    // For example, "Polar H10 ABCDEF" (16 chars) becomes "Paired: Polar H10 AB…".
                    // The 72dp label slot may still ellipsize it further.
                    pairedDeviceName == null -> "No HR sensor paired"
                    // Cap the name at 12 chars; longer names get a trailing "…".
                    else -> "Paired: ${pairedDeviceName.truncateForRow()}"
                },
                status = when {
                    // A paired device with no current reading shows "Tap to manage" rather than a
                    // searching state.
                    pairedDeviceName == null -> SensorStatus.Action("Tap to pair")
                    currentExternalHeartRate != null -> SensorStatus.Connected("${currentExternalHeartRate} bpm")
                    else -> SensorStatus.Action("Tap to manage")
                },
                onClick = onPairExternalHr,
            )
        }
        item {
            // Caption under the external-HR row naming typical straps; tapping
            // it opens the picker like the row itself.
            Text(
                text = "Polar H10, Wahoo Tickr, etc.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPairExternalHr)
                    .padding(horizontal = 14.dp, vertical = 0.dp),
                textAlign = TextAlign.Center,
            )
        }
        item {
            Text(
                text = "Stand by. Tap 'Confirm start' when all green.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                textAlign = TextAlign.Center,
            )
        }
        item {
            Button(
                onClick = onStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .scale(pulseScale),
            ) {
                Text("✓ Confirm start")
            }
        }
        item {
            Button(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.filledTonalButtonColors(),
            ) {
                Text("Cancel")
            }
        }
        if (hintText != null) {
            item {
                Text(
                    text = hintText,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * This draws one sensor line: icon, a fixed 72dp label, a status, and a chevron only when onClick
 * is non-null.
 */
@Composable
internal fun SensorRow(icon: String, label: String, status: SensorStatus, onClick: (() -> Unit)?) {
    val isTappable = onClick != null
    val baseModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp, vertical = 6.dp)
    // The outer padding comes before clickable, so the spacing between rows is not tappable. The
    // background and inner padding come after it, so the whole tinted box responds to taps.
    val rowModifier = if (onClick != null) {
        baseModifier
            .clickable(onClick = onClick)
            .background(
                color = Color.White.copy(alpha = 0.08f),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 10.dp, vertical = 8.dp)
    } else {
        baseModifier
    }
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = icon,
            fontSize = 16.sp,
        )
        Spacer(Modifier.width(8.dp))
        // Fixed-width label column so multi-row stacks align visually.
        // Labels that don't fit the 72dp slot are cut with a trailing ellipsis.
        Text(
            text = label,
            modifier = Modifier.width(72.dp),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.width(6.dp))
        // Status copy: spinner while searching, check while connected,
        // warning for unavailable, primary-colored action text for tappable rows.
        when (status) {
            SensorStatus.Searching -> {
                CircularProgressIndicator(modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                // Take the remaining width when tappable so the chevron stays in view.
                Text(
                    text = "Searching…",
                    modifier = if (isTappable) Modifier.weight(1f) else Modifier,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            is SensorStatus.Connected -> {
                Text(
                    text = "✓",
                    color = Color(0xFF4CAF50),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = status.text,
                    modifier = if (isTappable) Modifier.weight(1f) else Modifier,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            is SensorStatus.Unavailable -> {
                Text(
                    text = "!",
                    color = Color(0xFFE53935),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = status.text,
                    modifier = if (isTappable) Modifier.weight(1f) else Modifier,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            is SensorStatus.Action -> {
                // Tappable affordance — primary color + weight(1f) so long text
                // can ellipsize without pushing the chevron off-screen.
                Text(
                    text = status.text,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (isTappable) {
            Spacer(Modifier.width(4.dp))
            Text(
                text = "›",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )
        }
    }
}

/**
 * This counts UTF-16 units. A name of 12 units or fewer, including an empty one, is returned
 * unchanged; a 13-unit name becomes 12 units plus "…".
 */
internal fun String.truncateForRow(maxChars: Int = 12): String =
    if (length <= maxChars) this else take(maxChars) + "…"
