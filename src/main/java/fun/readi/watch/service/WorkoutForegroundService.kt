package `fun`.readi.watch.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import `fun`.readi.watch.data.model.HrZoneRange
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Foreground service that runs a workout (API shell; the workout logic lands with its issue). */
class WorkoutForegroundService : Service() {

    inner class LocalBinder : Binder() {
        fun getService(): WorkoutForegroundService = this@WorkoutForegroundService
    }

    private val binder = LocalBinder()

    private val _metrics = MutableStateFlow(WorkoutMetrics())
    val metrics: StateFlow<WorkoutMetrics> = _metrics.asStateFlow()

    /** The planned session's flattened segments; empty for a standalone workout. */
    var segmentPlan: List<FlatSegment> = emptyList()
        private set

    /** The planned session's id; empty for a standalone workout. */
    var sessionId: String = ""
        private set

    /** HR zones from the session context, else the cached ones. */
    var hrZones: List<HrZoneRange>? = null
        private set

    override fun onBind(intent: Intent?): IBinder = binder

    fun enableWristHr() {}

    fun confirmStart() {}

    fun shutdownProviders() {}
}
