package `fun`.readi.watch.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper

/**
 * Optional step source backed by `Sensor.TYPE_STEP_DETECTOR`, which reports
 * one event per detected step. Each event invokes the step callback on the
 * main thread.
 */
class StepProvider(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val stepSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    private val mainHandler = Handler(Looper.getMainLooper())

    private var onStep: (() -> Unit)? = null
    private var isStarted = false

    /** True if this device exposes a step-detector sensor. */
    val isAvailable: Boolean get() = stepSensor != null

    fun start(onStep: () -> Unit) {
        // Repeat start calls are ignored, so the first callback stays in place until stop() is
        // called.
        if (isStarted) return
        this.onStep = onStep
        stepSensor?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        // Marked started even when no sensor is present.
        isStarted = true
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        // Drops step posts still pending on the main thread, so no callback fires after stop().
        mainHandler.removeCallbacksAndMessages(null)
        onStep = null
        isStarted = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Events from any other sensor type are ignored.
        if (event.sensor.type != Sensor.TYPE_STEP_DETECTOR) return
        // Posting makes sure onStep always runs on the main thread.
        mainHandler.post { onStep?.invoke() }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
