package `fun`.readi.watch.ui.settings

/**
 * File-private, so these states are visible only to declarations in this file.
 */
private enum class PairingState {
    Permissions,
    Scanning,
    Empty,
    Connecting,
    ConnectFailed,
}
