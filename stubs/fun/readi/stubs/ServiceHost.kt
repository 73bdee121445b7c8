package `fun`.readi.stubs

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Stands in for Android's service manager, which Robolectric does not run (tests and the start
 * runner only). It keeps one instance of the app's service [type] created, answers the app's
 * `bindService` calls with its binder, and on [pump] delivers the `startService` /
 * `startForegroundService` intents the app sent since, and destroys the instance the app stopped
 * (or that stopped itself), creating a fresh one for the next workout.
 */
class ServiceHost<T : Service>(private val app: Application, private val type: Class<T>) {
    private lateinit var controller: ServiceController<T>
    private var startId = 0

    val service: T get() = controller.get()

    init {
        create()
    }

    private fun create() {
        val intent = Intent(app, type)
        controller = Robolectric.buildService(type, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, type), service.onBind(intent),
        )
    }

    private fun isOurs(intent: Intent) = intent.component?.className == type.name

    /** Delivers what the app asked of the service since the last call. */
    fun pump() {
        val shadow = shadowOf(app)
        var stopped = shadowOf(service).isStoppedBySelf
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            if (isOurs(intent)) stopped = true
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            if (!isOurs(intent)) continue
            if (stopped) {
                stop()
                stopped = false
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        if (stopped) stop()
    }

    private fun stop() {
        controller.destroy()
        create()
    }
}
