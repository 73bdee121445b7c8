package `fun`.readi.watch.ui.settings

/**
 * Steps of the strap pairing screen.
 */
internal enum class PairingState {
    Permissions,
    Scanning,
    Empty,
    Connecting,
    ConnectFailed,
}
