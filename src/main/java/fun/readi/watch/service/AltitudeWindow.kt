package `fun`.readi.watch.service

/** Helpers for the two-point "altitude delta over last 60s" window. Pure functions, easy to test. */
internal object AltitudeWindow {

    /**
     * Returns (current altitude - past altitude), using the first reading taken 45 to 60s
     * before the latest one, or null when there is no such reading.
     */
    fun computeDeltaLast60s(readings: List<Pair<Int, Double>>): Double? {
        if (readings.size < 2) return null
        val latest = readings.last()
        if (latest.first < 30) return null  // need at least 30s of window
        // Example: latest at 100 s gives window 40..55 s. The oldest reading in it is used, so the
        // span is as close to 60 s as possible.
        val windowHi = latest.first - 45
        val windowLo = latest.first - 60
        // Readings are in time order; stop once past the window.
        for (reading in readings) {
            if (reading.first in windowLo..windowHi) return latest.second - reading.second
            // Stopping early is only valid because readings are in ascending time order.
            if (reading.first > windowHi) break
        }
        return null
    }
}
