/*
 * Wraps the device's default heart-rate sensor: start stores a callback and registers this
 * listener at normal delay, each heart-rate event passes its reading as whole bpm plus accuracy to
 * that callback, and stop unregisters the listener and drops the callback.
 */
package `fun`.readi.watch.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class HeartRateProvider(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val hrSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE)
    private var onHeartRateUpdate: ((bpm: Int, accuracy: Int) -> Unit)? = null

    val isAvailable: Boolean get() = hrSensor != null

    fun start(onHeartRateUpdate: (bpm: Int, accuracy: Int) -> Unit) {
        this.onHeartRateUpdate = onHeartRateUpdate
        // Without a heart-rate sensor the callback is stored but never called, so callers should
        // check isAvailable first.
        hrSensor?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        onHeartRateUpdate = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_HEART_RATE) {
            // The reading is truncated, so 72.9 becomes 72.
            val bpm = event.values[0].toInt()
            onHeartRateUpdate?.invoke(bpm, event.accuracy)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
