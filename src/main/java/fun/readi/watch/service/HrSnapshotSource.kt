package `fun`.readi.watch.service

/**
 * Choose HR values for a snapshot. External HR beats wrist when present.
 * When external is selected but its session avg is not yet known, borrow the wrist running avg.
 */
object HrSnapshotSource {

    data class HrSnapshotFields(
        val currentHeartRate: Int?,
        val avgHeartRate: Int?,
    )

    fun selectSnapshotHr(
        wristCurrent: Int?,
        wristSum: Long,
        wristCount: Int,
        externalCurrent: Int?,
        externalSum: Long,
        externalCount: Int,
    ): HrSnapshotFields {
        /**
         * Integer division floors the average: a sum of 455 over 3 readings gives 151.
         */
        val wristAvg = if (wristCount > 0) (wristSum / wristCount).toInt() else null
        if (externalCurrent != null) {
            // With no external readings counted, the wrist average is used; both are null if
            // neither has readings.
            val externalAvg = if (externalCount > 0) (externalSum / externalCount).toInt() else null
            return HrSnapshotFields(
                currentHeartRate = externalCurrent,
                avgHeartRate = externalAvg ?: wristAvg,
            )
        }
        return HrSnapshotFields(currentHeartRate = wristCurrent, avgHeartRate = wristAvg)
    }
}
