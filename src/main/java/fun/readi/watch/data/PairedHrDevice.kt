package `fun`.readi.watch.data

import kotlinx.serialization.Serializable

/**
 * Bluetooth heart-rate strap selected by the user, carried by value: the MAC address
 * (stable id) plus a captured display name.
 */
@Serializable
data class PairedHrDevice(
    val mac: String,
    val name: String,
)
