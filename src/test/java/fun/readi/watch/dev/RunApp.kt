/*
 * Drives the whole watch app from a list of named steps, printing after each one the visible
 * texts, any newly spoken lines and a screenshot. Steps act through Compose touch input,
 * Robolectric shadows for Bluetooth, connectivity and speech, and the test backend and data layer.
 * Between steps `settle` moves the main looper, the service host and the Compose clock on
 * together, also readying each new speech engine and re-advertising the strap so scans keep
 * finding it.
 */
package `fun`.readi.watch.dev

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.wearable.compat.WearableActivityController
import `fun`.readi.stubs.DataLayerStandIn
import `fun`.readi.watch.auth.TokenTransferService
import `fun`.readi.watch.service.BleHeartRateProvider
import `fun`.readi.watch.ui.WatchAppTest
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Not a unit test: starts the app under Robolectric against the stand-in backend and drives it by
 * the steps in -Dreadi.steps, separated by ';' (README, "Start the app", lists them). Its name does
 * not match surefire's includes, so only `mvn -B test -Dtest=RunApp -Dreadi.steps='…'` runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : WatchAppTest() {
    private val bluetooth get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val strap get() = bluetooth.getRemoteDevice("00:11:22:33:44:55")
    /**
     * Screenshots go to the directory named by -Dreadi.screenshotDir, by default
     * target/screenshots under the working directory.
     */
    private val shots = File(System.getProperty("readi.screenshotDir", "target/screenshots"))
    /**
     * The last speech engine seen, and how many of its spoken lines were already printed; both
     * reset when the app creates a new engine.
     */
    private var tts: TextToSpeech? = null
    private var heard = 0

    @Test
    fun run() {
        // A blank or absent property falls back to signing in with a code, approving it, paging
        // the home screen and opening a session.
        val steps = System.getProperty("readi.steps")?.takeIf { it.isNotBlank() }
            ?: "tap:Sign in with a code;approve;wait:6000;swipe:left;swipe:right;tap:Intervals 3x400"
        shadowOf(bluetooth).setEnabled(true)
        shadowOf(strap).setName("Polar H10")
        var activity = launch(signedIn = false)
        shots.mkdirs()
        pause(1000)
        show(0, "start")
        steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, step ->
            println("== step ${i + 1}: $step")
            // Splits at the first colon only and pads with an empty string, so "approve" gives arg
            // "" and "gps:1.5,2.5" gives cmd "gps" and arg "1.5,2.5".
            val (cmd, arg) = (step.split(':', limit = 2) + "").let { it[0] to it[1] }
            // A failing step only prints the first line of its message; the run goes on and still
            // takes the screenshot.
            runCatching {
                when (cmd) {
                    "tap" -> press(arg)
                    "swipe" -> compose.onRoot().performTouchInput {
                        when (arg) { "left" -> swipeLeft(); "right" -> swipeRight(); "up" -> swipeUp(); else -> swipeDown() }
                    }
                    "back" -> activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> pause(arg.toLong())
                    "approve" -> {
                        // Approval needs the code the app requested, so it waits until the backend
                        // has seen one.
                        awaitCondition { backend.lastDeviceCode != null }
                        println("   approved ${backend.lastDeviceCode}: ${backend.approve(backend.lastDeviceCode!!)}")
                    }
                    "phone-token" -> pushToken()
                    "gps" -> arg.split(',').let { gpsFix(it[0].trim().toDouble(), it[1].trim().toDouble()) }
                    "hr" -> heartRate(arg.toInt())
                    "offline", "online" -> network(cmd == "online")
                    "ambient" -> WearableActivityController.enterAmbient()
                    "interactive" -> WearableActivityController.exitAmbient()
                    "restart" -> {
                        activity.close()
                        activity = launch(signedIn = false) // with the session stored before
                    }
                    "shot" -> Unit
                    else -> println("   unknown step")
                }
            }.onFailure { println("   failed: ${it.message?.lineSequence()?.first()}") }
            // A "shot" step names the screenshot by its argument, any other step by its full text,
            // e.g. step 6 "tap:Intervals 3x400" becomes 06-tap-Intervals-3x400.png.
            show(i + 1, if (cmd == "shot") arg else step)
        }
    }

    /** A finger's touch on the text, swiped into view first; a disabled control does not respond. */
    private fun press(text: String) {
        val node = waitFor(text, placed = true)
        val screen = compose.onRoot().fetchSemanticsNode().boundsInRoot
        // Swipes at most 16 times until the node's centre lies inside the middle three quarters of
        // the screen; on a 400 px screen that band is 50 to 350.
        for (i in 1..16) {
            val y = node.fetchSemanticsNode().boundsInRoot.center.y
            if (y > screen.top + screen.height / 8 && y < screen.bottom - screen.height / 8) break
            // A node below the centre needs the content moved up, so the drag goes 120 px upward,
            // and downward otherwise.
            val step = if (y > screen.center.y) -120f else 120f
            compose.onRoot().performTouchInput { swipe(center, center.copy(y = center.y + step), 600) }
            settle(500)
        }
        node.performTouchInput { click() }
        compose.waitForIdle()
        // The click may start work in the service, so the host is pumped after Compose goes idle.
        host.pump()
    }

    /** Android reports the network lost or back to the app's callbacks; the backend is out of reach meanwhile. */
    private fun network(up: Boolean) {
        backend.reachable = up
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(up)
    }

    /** Real time passes (the backend, IO work) while the app's clocks keep pace. */
    private fun pause(ms: Long) = repeat((ms / 100).toInt()) { Thread.sleep(100); settle(100) }

    /** Lets the app's looper, Compose clock and service move on by [ms]. */
    private fun settle(ms: Long) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))
        host.pump()
        // The speech engine reports ready for each engine the app creates.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== tts }?.let {
            tts = it
            heard = 0
            shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        advertiseStrap()
        // At least 16 ms, so even settle(0) lets Compose produce a frame.
        compose.mainClock.advanceTimeBy(ms.coerceAtLeast(16))
        compose.waitForIdle()
    }

    private fun show(index: Int, name: String) {
        settle(0)
        // Reads the unmerged tree so texts inside merged nodes are listed one by one.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("   screen: ${texts.joinToString(" | ")}")
        // Only lines spoken since the previous screen are printed.
        tts?.let { shadowOf(it).spokenTextList }?.let { spoken ->
            spoken.drop(heard).forEach { println("   spoken: $it") }
            heard = spoken.size
        }
        // Each run of characters other than letters and digits becomes one hyphen, trimmed at both
        // ends.
        val file = File(shots, "%02d-%s.png".format(index, name.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-')))
        try {
            compose.runOnIdle {
                val view = (compose.onRoot().fetchSemanticsNode().root as android.view.View).rootView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("   screenshot: ${file.absolutePath}")
        } catch (e: Throwable) {
            println("   screenshots are not available on this machine (${e.javaClass.simpleName}: ${e.message})")
        }
    }

    private fun pushToken() {
        val request = PutDataMapRequest.create(TokenTransferService.PATH_AUTH_TOKEN)
        request.dataMap.putString(TokenTransferService.KEY_TOKEN, backend.issueToken())
        runBlocking { DataLayerStandIn(app).putDataItem(request.asPutDataRequest()).await() }
        // Calls the transfer service directly with the data layer's changed events, as delivery
        // after a put would.
        Robolectric.setupService(TokenTransferService::class.java).onDataChanged(DataLayerStandIn.changedEvents())
    }

    /** The wrist sensor reads [bpm]; a connected strap notifies it too. */
    private fun heartRate(bpm: Int) {
        wristHr(bpm)
        // Without a GATT connection to the strap, only the wrist reading is sent.
        val gatt = shadowOf(strap).bluetoothGatts.lastOrNull() ?: return
        val measurement = BluetoothGattCharacteristic(BleHeartRateProvider.HEART_RATE_MEASUREMENT_UUID, 0, 0)
        // The value starts with a zero flags byte, which in the Bluetooth heart-rate measurement
        // format means the next byte is the bpm.
        shadowOf(gatt).gattCallback?.onCharacteristicChanged(gatt, measurement, byteArrayOf(0, bpm.toByte()))
    }

    private fun advertiseStrap() {
        // With no scanner available, nothing is advertised.
        val scanner = bluetooth.bluetoothLeScanner ?: return
        shadowOf(scanner).scanCallbacks.forEach {
            // Each registered scan callback sees the strap once per call, with a signal of -60
            // dBm.
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(strap, null, -60, 0L))
        }
    }
}
