/*
 * Turns each DataField into display text from a WorkoutMetrics snapshot, falling back to "--" or
 * "--:--" when a metric is null.
 */
package `fun`.readi.watch.ui.workout

import `fun`.readi.watch.service.WorkoutMetrics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Format a [DataField]'s value from the running [WorkoutMetrics]. */
fun DataField.formatValue(metrics: WorkoutMetrics): String = when (this) {
    // Timer field shows elapsed workout time
    DataField.TIMER -> formatElapsed(metrics.elapsedSeconds)
    // Meters become kilometres with two decimals under Locale.US, so the separator is always a
    // dot: 5234 m gives "5.23".
    DataField.DISTANCE -> "%.2f".format(Locale.US, metrics.distanceMeters / 1000.0)
    DataField.PACE -> metrics.currentPaceSecPerKm?.let { formatPace(it) } ?: "--:--"
    DataField.AVG_PACE -> metrics.avgPaceSecPerKm?.let { formatPace(it) } ?: "--:--"
    DataField.HR -> metrics.currentHeartRate?.toString() ?: "--"
    DataField.AVG_HR -> metrics.avgHeartRate?.toString() ?: "--"
    DataField.EXTERNAL_HR -> metrics.currentExternalHeartRate?.toString() ?: "--"
    DataField.EXTERNAL_AVG_HR -> metrics.externalAvgHeartRate?.toString() ?: "--"
    DataField.ZONE -> metrics.currentHrZone?.let { "Z$it" } ?: "--"
    // Reads the device clock at each call rather than the metrics, in 24-hour form.
    DataField.TIME_OF_DAY -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
}
