package `fun`.readi.watch.ui.home

/** What a sensor row of the warm-up screen shows after its label. */
internal sealed class SensorStatus {
    data object Searching : SensorStatus()

    data class Connected(val text: String) : SensorStatus()

    data class Unavailable(val text: String) : SensorStatus()

    /** A tappable prompt, for example "Tap to pair". */
    data class Action(val text: String) : SensorStatus()
}
