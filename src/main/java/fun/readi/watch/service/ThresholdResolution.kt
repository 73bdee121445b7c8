/*
 * Picks one threshold number for a sport, either a scalar shared by every sport or that sport's
 * own entry in a per-sport table.
 */
package `fun`.readi.watch.service

// ─── Threshold resolution ───────────────────────────────────────────────────

fun resolveThreshold(value: ThresholdValue, sport: SportType): Double =
    when (value) {
        is ThresholdValue.Scalar -> value.value
        is ThresholdValue.PerSport -> when (sport) {
            SportType.RUN -> value.values.run
            SportType.BIKE -> value.values.bike
            SportType.SWIM -> value.values.swim
        }
    }

/**
 * This overload covers a plain per-sport table, so there is no scalar case.
 */
fun resolveThreshold(value: PerSportNumber, sport: SportType): Double =
    when (sport) {
        SportType.RUN -> value.run
        SportType.BIKE -> value.bike
        SportType.SWIM -> value.swim
    }
