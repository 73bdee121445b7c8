package `fun`.readi.watch.service

import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import `fun`.readi.watch.data.CanonicalSport
import `fun`.readi.watch.data.GpsSpeedCaps
import `fun`.readi.watch.data.model.GpsTrackPoint

class GpsProvider(context: Context) {
    private val fusedClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    var lastAcceptedPoint: GpsTrackPoint? = null
        private set

    private var onAcceptedPoint: ((GpsTrackPoint) -> Unit)? = null
    private var onTick: (() -> Unit)? = null
    private var onAvailabilityChange: ((Boolean) -> Unit)? = null
    private var locationRequest: LocationRequest? = null

    @Volatile
    var isLocationAvailable: Boolean = true
        private set

    /**
     * Speed-cap in m/s above which a reported fix is rejected.
     * Volatile so the value is safe to read from the location callback
     * thread without extra synchronisation.
     *
     * Defensive fallback inside [filterGpsPoint] swaps to
     * [GpsSpeedCaps.capMps] for [CanonicalSport.RUNNING] if anyone
     * ever sets this to <=0 or non-finite.
     */
    @Volatile
    var speedCapMps: Float = GpsSpeedCaps.default().capMps(CanonicalSport.RUNNING)
        private set

    @Volatile
    var speedCapSport: CanonicalSport = CanonicalSport.RUNNING
        private set

    /**
     * Replace the active speed cap.
     */
    fun applySpeedCap(capMps: Float, sport: CanonicalSport) {
        // These two volatile writes are not atomic together, so a reader can briefly see the new
        // cap with the old sport. The sport only appears in the rejection log.
        this.speedCapMps = capMps
        this.speedCapSport = sport
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Updates are requested on the main looper, so filtering and every lastAcceptedPoint
            // change happen on the main thread.
            result.locations.forEach { location ->
                filterGpsPoint(location)?.let { accepted ->
                    onAcceptedPoint?.invoke(accepted)
                }
                // Fires once per delivered location, whether accepted or rejected, so tick
                // consumers keep running while the filter drops fixes.
                onTick?.invoke()
            }
        }

        override fun onLocationAvailability(availability: LocationAvailability) {
            val available = availability.isLocationAvailable
            // Written on the callback thread and read elsewhere, hence @Volatile on the field.
            isLocationAvailable = available
            onAvailabilityChange?.invoke(available)
        }
    }

    /**
     * Register a high-accuracy location request at 1 Hz.
     */
    fun start(
        onAccepted: (GpsTrackPoint) -> Unit,
        onTick: () -> Unit,
        onAvailabilityChange: ((Boolean) -> Unit)? = null,
    ) {
        // Clears the previous session's baseline, so the first fix after start skips the jump
        // check.
        lastAcceptedPoint = null
        this.onAcceptedPoint = onAccepted
        this.onTick = onTick
        this.onAvailabilityChange = onAvailabilityChange
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            1_000L,   // 1-second interval
        )
            .setMinUpdateIntervalMillis(1_000L)
            .build()
        locationRequest = request
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    fun stop() {
        fusedClient.removeLocationUpdates(locationCallback)
        onAcceptedPoint = null
        onTick = null
        onAvailabilityChange = null
        locationRequest = null
    }

    /**
     * Tear down and re-add GPS updates without changing the registered callback or request.
     *
     * Does NOT null out [onAcceptedPoint], [onTick], [onAvailabilityChange], or [locationRequest]
     * — those stay live across the restart cycle.
     *
     * Also resets [lastAcceptedPoint] so haversine continuity is broken at the gap.
     *
     * @return `true` if the restart was initiated, `false` if called before [start],
     *   after [stop], or when the request was denied.
     */
    fun restart(): Boolean {
        // locationRequest is non-null only between start and stop, so it doubles as the "started"
        // flag.
        val req = locationRequest ?: return false
        return try {
            // Remove comes before re-request. If requestLocationUpdates throws, updates stay
            // removed, the callbacks remain set and false is returned.
            fusedClient.removeLocationUpdates(locationCallback)
            fusedClient.requestLocationUpdates(req, locationCallback, Looper.getMainLooper())
            // Reset the continuity baseline so the first fix after restart doesn't compute
            // a bogus haversine distance across the gap.
            resetLastAcceptedPoint()
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "restart() denied: ${e.message}")
            false
        }
    }

    /**
     * Reset the last-accepted-point baseline so the next GPS fix does not
     * compute a haversine distance spanning a gap.
     */
    fun resetLastAcceptedPoint() {
        lastAcceptedPoint = null
    }

    /**
     * Filter a raw [Location] fix through quality + jump guards.
     *
     * @return A [GpsTrackPoint] when the fix passes all checks, or `null` when rejected.
     */
    fun filterGpsPoint(
        location: Location,
        cap: Float = this.speedCapMps,
    ): GpsTrackPoint? {
        // Quality guard: reject fixes with > 20 m estimated horizontal accuracy
        if (location.accuracy > 20f) return null

        // Defensive fallback: if a caller passed a non-positive or non-finite
        // cap (programmer error), fall back to the bundled default for the
        // RUNNING sport so we don't silently disable speed filtering.
        // Surface a warning so integrators notice misconfiguration in logs.
        val effectiveCap = if (cap.isFinite() && cap > 0f) {
            cap
        } else {
            Log.w(
                TAG,
                "Invalid cap=$cap m/s — falling back to bundled RUNNING default",
            )
            // The fallback does not overwrite speedCapMps, so the warning is logged again on every
            // fix while the cap is invalid.
            GpsSpeedCaps.default().capMps(CanonicalSport.RUNNING)
        }

        // Quality guard: reject impossible speeds for the active sport
        if (location.hasSpeed() && location.speed > effectiveCap) {
            Log.w(
                TAG,
                "REJECT speed=${location.speed}m/s cap=${effectiveCap}m/s sport=$speedCapSport",
            )
            return null
        }

        // Accuracy here is at most 20 m because of the earlier guard.
        val trackPoint = GpsTrackPoint(
            location.latitude,
            location.longitude,
            location.time,
            location.accuracy,
            if (location.hasAltitude()) location.altitude else null,
            null,
        )

        // Jump guard: reject points more than 100 m from the previous accepted fix that would need
        // more than the speed cap to get there. Points within [1, 100] m pass through.
        val prev = lastAcceptedPoint
        // With no baseline, after start, restart or reset, the fix is accepted without a distance
        // check.
        if (prev != null) {
            val dist = haversineMeters(prev.lat, prev.lon, trackPoint.lat, trackPoint.lon)
            // Rejected fixes leave the baseline unchanged. Slow movement therefore builds up
            // against the last accepted point until it exceeds 1 m.
            if (dist < 1.0) return null   // no meaningful movement — GPS jitter
            val seconds = (trackPoint.timestamp - prev.timestamp) / 1000.0
            // jump guard — implausibly large displacement for the time since the baseline
            if (dist > 100.0 && dist > effectiveCap * seconds) return null
        }

        lastAcceptedPoint = trackPoint
        return trackPoint
    }

    companion object {
        private const val TAG = "GpsProvider"
    }
}
