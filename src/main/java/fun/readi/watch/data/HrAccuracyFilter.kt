/*
 * Maps a stored heart-rate accuracy choice to the matching SensorManager accuracy status constant.
 */
package `fun`.readi.watch.data

enum class HrAccuracyFilter {
    LOW, MEDIUM, HIGH;

    fun toSensorAccuracy(): Int = when (this) {
        LOW -> android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_LOW
        MEDIUM -> android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
        HIGH -> android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    }

    companion object {
        /**
         * Null names fall back to MEDIUM, and so do unrecognized or wrongly cased names, because
         * valueOf throws on them.
         */
        fun fromStoredName(raw: String?): HrAccuracyFilter =
            runCatching { valueOf(raw ?: MEDIUM.name) }.getOrDefault(MEDIUM)
    }
}
