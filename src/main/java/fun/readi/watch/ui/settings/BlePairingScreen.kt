/*
 * Pairs a heart-rate strap through a small state machine. It starts in Permissions or Scanning
 * depending on whether BLE permissions are held. Scanning fills a deduplicated device list, and
 * tapping a device moves to Connecting. The first heart-rate reading saves the device and calls
 * onBroadcasting. A timeout with nothing found leads to Empty, a disconnect leads to
 * ConnectFailed, and both offer Scan again. The provider lives as long as the screen and is
 * disconnected when it leaves composition.
 */
package `fun`.readi.watch.ui.settings

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.CircularProgressIndicator
import androidx.wear.compose.material3.FilledTonalButton
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.TextButton
import `fun`.readi.watch.data.PairedHrDevice
import `fun`.readi.watch.data.savePairedHrDevice
import `fun`.readi.watch.service.BleHeartRateProvider
import kotlinx.coroutines.launch

/**
 * Scans for heart-rate straps and connects to the one tapped; its first reading stores it as the
 * paired strap and reports [onBroadcasting].
 */
@Composable
fun BlePairingScreen(
    onBroadcasting: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One provider per screen instance, remembered so the scan and the connection survive
    // recomposition.
    val provider = remember { BleHeartRateProvider(context) }
    var state by remember {
        mutableStateOf(if (provider.hasBlePermissions()) PairingState.Scanning else PairingState.Permissions)
    }
    // A snapshot list, so adding or replacing devices recomposes the rows.
    val found = remember { mutableStateListOf<ScanItem>() }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The grant map is ignored; permissions are checked again through the provider, and the
        // state changes only if they are now held.
        if (provider.hasBlePermissions()) state = PairingState.Scanning
    }
    // Disconnecting on dispose ends any stream once the user leaves, whether through pairing,
    // Cancel or back.
    DisposableEffect(Unit) { onDispose { provider.disconnect() } }

    // Keyed on state, so each entry into Scanning, including Scan again, clears the list and
    // starts a new scan; other states do nothing here.
    LaunchedEffect(state) {
        if (state != PairingState.Scanning) return@LaunchedEffect
        found.clear()
        // Each result replaces any entry with the same MAC, so a strap appears once with its
        // latest RSSI, and unnamed devices show HR sensor. The timeout moves to Empty only if
        // nothing was found.
        provider.startScan(
            onDevice = { result ->
                val item = ScanItem(result.device.address, result.device.name ?: "HR sensor", result.rssi)
                found.removeAll { it.mac == item.mac }
                found.add(item)
            },
            onTimeout = { if (found.isEmpty()) state = PairingState.Empty },
        )
    }

    // Scanning stops before connecting. saved belongs to this one tap, so only the first reading
    // of this connection stores the strap.
    val connect: (ScanItem) -> Unit = { item ->
        state = PairingState.Connecting
        provider.stopScan()
        var saved = false
        provider.connectAndStream(
            item.mac,
            onBpm = {
                if (!saved) {
                    // Set before launching, so readings that arrive while the save is still
                    // running do not save the strap again.
                    saved = true
                    // The save is a suspend call, so it runs in the screen's scope, and
                    // onBroadcasting is called only after it returns.
                    scope.launch {
                        context.savePairedHrDevice(PairedHrDevice(item.mac, item.name))
                        onBroadcasting()
                    }
                }
            },
            onDisconnect = { state = PairingState.ConnectFailed },
        )
    }

    val listState = rememberScalingLazyListState()
    val focusRequester = remember { FocusRequester() }
    // Focus is requested so rotary input scrolls this list.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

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
        item { ListHeader { Text("HR strap") } }
        when (state) {
            PairingState.Permissions -> {
                item { Text("Bluetooth permission needed", textAlign = TextAlign.Center) }
                item {
                    Button(onClick = {
                        permissionLauncher.launch(
                            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                        )
                    }) { Text("Allow") }
                }
            }
            PairingState.Scanning -> {
                if (found.isEmpty()) item { CircularProgressIndicator() }
                // Strongest signal first: an RSSI of -50 is listed before -80.
                found.sortedByDescending { it.rssi }.forEach { device ->
                    item {
                        FilledTonalButton(onClick = { connect(device) }, modifier = Modifier.fillMaxWidth()) {
                            Text(device.name)
                        }
                    }
                }
            }
            PairingState.Connecting -> item { Text("Connecting…") }
            // Both end states share one message row and differ only in its text.
            PairingState.Empty, PairingState.ConnectFailed -> {
                item {
                    Text(
                        if (state == PairingState.Empty) "No straps found" else "Could not connect",
                        textAlign = TextAlign.Center,
                    )
                }
                // Setting Scanning relaunches the state-keyed effect, which clears the list and
                // scans again.
                item { Button(onClick = { state = PairingState.Scanning }) { Text("Scan again") } }
            }
        }
        // Cancel is offered in every state; leaving also triggers the provider disconnect on
        // dispose.
        item { TextButton(onClick = onDismiss) { Text("Cancel") } }
    }
}
