package `fun`.readi.watch.ui.settings

/**
 * Scan result; rssi holds the signal strength reported for the device.
 */
internal data class ScanItem(
    val mac: String,
    val name: String,
    val rssi: Int,
)
