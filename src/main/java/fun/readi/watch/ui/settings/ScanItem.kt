package `fun`.readi.watch.ui.settings

/**
 * File-private scan result; rssi holds the signal strength reported for the device.
 */
private data class ScanItem(
    val mac: String,
    val name: String,
    val rssi: Int,
)
