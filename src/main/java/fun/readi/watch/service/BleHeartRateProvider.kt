package `fun`.readi.watch.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Thin BLE GATT client for the standard Heart Rate service
 * (UUID 0x180D). Scans for compatible peripherals and streams
 * notifications from the Heart Rate Measurement characteristic (0x2A37).
 *
 * Lifecycle:
 *   startScan(...)              discover candidates by SERVICE_UUID filter
 *   stopScan()
 *   connectAndStream(...)       GATT connect, find service/char, enable
 *                               notifications, deliver bpm via callback
 *   disconnect()                tear down + clear callbacks
 */
class BleHeartRateProvider(private val context: Context) {

    /**
     * Bluetooth Manager obtained from the system service. Null when the
     * system service is unavailable.
     */
    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    /** Last opened GATT (kept so disconnect() can clean up). */
    private var gatt: BluetoothGatt? = null
    private var activeScanCallback: ScanCallback? = null
    private var scanTimeoutRunnable: Runnable? = null
    private var streamingMac: String? = null
    private var onBpmCallback: ((Int) -> Unit)? = null
    private var onDisconnectCallback: (() -> Unit)? = null
    private var reconnectAttempts = 0
    private var pendingReconnect: Runnable? = null
    @Volatile private var stopRequested = false
    /**
     * Set once the GATT reaches the connected state. After that, every drop
     * fires onDisconnect; before it, onDisconnect fires only once the
     * [MAX_RECONNECT_ATTEMPTS] reconnect attempts have run out.
     */
    private var hasEverConnected = false

    private val mainHandler = Handler(Looper.getMainLooper())

    fun isAvailable(): Boolean = bluetoothAdapter?.isEnabled == true && hasBlePermissions()

    fun hasBlePermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val scan = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED
            val connect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
            scan && connect
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Scan for HR-capable peripherals for up to [timeoutMs]. Every scan
     * result is handed to [onDevice]. [onTimeout] runs after the timeout
     * elapses (the scan is stopped first), when the scan fails, or right
     * away when scanning is unavailable.
     */
    fun startScan(
        timeoutMs: Long = DEFAULT_SCAN_TIMEOUT_MS,
        onDevice: (ScanResult) -> Unit,
        onTimeout: () -> Unit,
    ) {
        if (!isAvailable()) {
            mainHandler.post { onTimeout() }
            return
        }

        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null) {
            mainHandler.post { onTimeout() }
            return
        }

        // Only returns devices advertising the standard HR service.
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(HEART_RATE_SERVICE_UUID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        stopScan()  // idempotent — clean any prior active scan

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                onDevice(result)
            }
            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "BLE scan failed: $errorCode")
                stopScan()
                mainHandler.post { onTimeout() }
            }
        }
        activeScanCallback = callback

        try {
            scanner.startScan(listOf(filter), settings, callback)
        } catch (se: SecurityException) {
            Log.w(TAG, "BLE scan denied by SecurityException", se)
            activeScanCallback = null
            mainHandler.post { onTimeout() }
            return
        }

        val timeoutRunnable = Runnable {
            stopScan()
            onTimeout()
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMs)
        scanTimeoutRunnable = timeoutRunnable
    }

    fun stopScan() {
        scanTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        scanTimeoutRunnable = null
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        val cb = activeScanCallback ?: return
        activeScanCallback = null
        try {
            scanner?.stopScan(cb)
        } catch (se: SecurityException) {
            Log.w(TAG, "stopScan denied", se)
        }
    }

    /**
     * Open a GATT connection to [mac], enable HR notifications, and stream
     * bpm readings via [onBpm]. Fires [onDisconnect] when an established
     * connection drops or the reconnect attempts run out. Calling again
     * closes any prior session first.
     */
    fun connectAndStream(
        mac: String,
        onBpm: (Int) -> Unit,
        onDisconnect: () -> Unit,
    ) {
        if (!isAvailable()) {
            Log.d(TAG, "connectAndStream skipped — BLE unavailable")
            return
        }
        disconnect()  // cleanly close any prior session before fresh connect
        stopRequested = false
        streamingMac = mac
        onBpmCallback = onBpm
        onDisconnectCallback = onDisconnect
        reconnectAttempts = 0
        hasEverConnected = false
        openGatt(mac)
    }

    private fun openGatt(mac: String) {
        val device = bluetoothAdapter?.let { adapter ->
            try {
                adapter.getRemoteDevice(mac)
            } catch (iae: IllegalArgumentException) {
                Log.w(TAG, "Invalid MAC for openGatt: $mac", iae)
                return
            }
        } ?: return
        try {
            gatt = device.connectGatt(context, /* autoConnect = */ false, gattCallback)
        } catch (se: SecurityException) {
            Log.w(TAG, "connectGatt denied", se)
        }
    }

    fun disconnect() {
        stopRequested = true
        stopScan()
        pendingReconnect?.let { mainHandler.removeCallbacks(it) }
        pendingReconnect = null
        val g = gatt
        gatt = null
        streamingMac = null
        onBpmCallback = null
        onDisconnectCallback = null
        reconnectAttempts = 0
        hasEverConnected = false
        g?.let {
            try {
                it.disconnect()
                it.close()
            } catch (se: SecurityException) {
                Log.w(TAG, "disconnect denied", se)
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // GATT callbacks arrive on a binder thread; the connection state and the retry fields
            // are kept on the main thread, as the bpm callback is.
            mainHandler.post {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        hasEverConnected = true
                        reconnectAttempts = 0
                        try {
                            if (!g.discoverServices()) {
                                Log.w(TAG, "discoverServices returned false — disconnecting")
                                // Without services the connection is useless — tear
                                // down so the disconnect path runs.
                                try { g.disconnect() } catch (ignored: SecurityException) {}
                            }
                        } catch (se: SecurityException) {
                            Log.w(TAG, "discoverServices denied", se)
                        }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        try { g.close() } catch (ignored: SecurityException) {}
                        if (gatt === g) gatt = null
                        val shouldRetryAfter = !stopRequested &&
                            reconnectAttempts < MAX_RECONNECT_ATTEMPTS
                        // A drop of a link that did connect is always reported;
                        // before that, only once no retries remain.
                        if (hasEverConnected || !shouldRetryAfter) {
                            onDisconnectCallback?.invoke()
                        }
                        if (shouldRetryAfter) {
                            val streamingMacAtPoint = streamingMac
                            reconnectAttempts += 1
                            if (streamingMacAtPoint != null) {
                                val runnable = Runnable {
                                    pendingReconnect = null
                                    if (!stopRequested) openGatt(streamingMacAtPoint)
                                }
                                pendingReconnect = runnable
                                mainHandler.postDelayed(runnable, RECONNECT_DELAY_MS)
                            }
                        }
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Service discovery failed: $status")
                try { g.disconnect() } catch (ignored: SecurityException) {}
                return
            }
            val service = g.getService(HEART_RATE_SERVICE_UUID) ?: run {
                Log.w(TAG, "Heart Rate service not present on device")
                try { g.disconnect() } catch (ignored: SecurityException) {}
                return
            }
            val char = service.getCharacteristic(HEART_RATE_MEASUREMENT_UUID) ?: run {
                Log.w(TAG, "HR Measurement characteristic missing")
                try { g.disconnect() } catch (ignored: SecurityException) {}
                return
            }
            try {
                g.setCharacteristicNotification(char, true)
                val descriptor = char.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID)
                if (descriptor == null) return
                var ok = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) !=
                        BluetoothStatusCodes.SUCCESS
                    ) {
                        ok = false
                    }
                } else {
                    @Suppress("DEPRECATION")
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    ok = g.writeDescriptor(descriptor)
                }
                if (!ok) {
                    Log.w(TAG, "writeDescriptor failed — disconnecting")
                    try { g.disconnect() } catch (ignored: SecurityException) {}
                }
            } catch (se: SecurityException) {
                Log.w(TAG, "enable notifications denied", se)
            }
        }

        // API 33+ callback — value handed in as ByteArray
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (characteristic.uuid != HEART_RATE_MEASUREMENT_UUID) return
            val bpm = parseHrMeasurement(value) ?: return
            mainHandler.post { onBpmCallback?.invoke(bpm) }
        }

        // Pre-API-33 callback — value pulled from characteristic.value
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return  // new path handles it
            if (characteristic.uuid != HEART_RATE_MEASUREMENT_UUID) return
            val bytes = characteristic.value ?: return
            val bpm = parseHrMeasurement(bytes) ?: return
            mainHandler.post { onBpmCallback?.invoke(bpm) }
        }
    }

    companion object {
        private const val TAG = "BleHeartRateProvider"
        const val DEFAULT_SCAN_TIMEOUT_MS: Long = 15_000L
        const val MAX_RECONNECT_ATTEMPTS = 3
        const val RECONNECT_DELAY_MS: Long = 5_000L

        /** Heart Rate service (Bluetooth SIG standard). */
        val HEART_RATE_SERVICE_UUID: UUID =
            UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb")
        /** HR Measurement characteristic. */
        val HEART_RATE_MEASUREMENT_UUID: UUID =
            UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb")
        /** Client Characteristic Configuration — toggles notifications. */
        val CLIENT_CONFIG_DESCRIPTOR_UUID: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Parse the standard HR Measurement characteristic payload.
         *
         * Byte 0: flags —
         *   bit 0  HR format (0 = 8-bit, 1 = 16-bit little-endian)
         *   bit 1  sensor contact detected
         *   bit 2  sensor contact supported
         * Byte 1 (or bytes 1..2): heart rate value.
         *
         * Returns null if the payload is malformed, if the contact flags
         * indicate absence, or if the value is not positive.
         */
        fun parseHrMeasurement(bytes: ByteArray): Int? {
            if (bytes.size < 2) return null
            val flags = bytes[0].toInt() and 0xFF
            val is16Bit = (flags and 0x01) != 0
            val contactSupported = (flags and 0x04) != 0
            val contactDetected = (flags and 0x02) != 0
            // Strap exposes contact-sensing but currently sees nothing; skip.
            if (contactSupported && !contactDetected) return null
            val bpm = if (is16Bit) {
                if (bytes.size < 3) return null
                (bytes[1].toInt() and 0xFF) or ((bytes[2].toInt() and 0xFF) shl 8)
            } else {
                bytes[1].toInt() and 0xFF
            }
            return bpm.takeIf { it > 0 }
        }
    }
}
