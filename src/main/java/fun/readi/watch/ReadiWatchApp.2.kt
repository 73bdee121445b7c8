package `fun`.readi.watch

/**
 * Private, so each file declares its own log tag.
 */
private const val TAG = "ReadiWatchApp"
