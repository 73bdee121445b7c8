/*
 * Statuses pollForToken emits; only Pending repeats, the others end the flow.
 */
package `fun`.readi.watch.auth

sealed class PairingStatus {
    data object Pending : PairingStatus()

    data class Complete(val token: String) : PairingStatus()

    data class Error(val message: String) : PairingStatus()

    data object Expired : PairingStatus()
}
