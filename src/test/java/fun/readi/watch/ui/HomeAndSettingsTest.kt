/*
 * Drives the watch UI through the shared app test base: paging the home screen through plan days,
 * saving settings and pushing the landmark toggles to the test backend, and pairing a strap from
 * the warm-up screen. Each test launches the activity, taps by visible text and waits until text
 * or backend state matches.
 */
package `fun`.readi.watch.ui

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import `fun`.readi.watch.data.HrAccuracyFilter
import `fun`.readi.watch.data.LandmarkCommentaryPrefs
import `fun`.readi.watch.data.loadHrAccuracyFilter
import `fun`.readi.watch.data.loadLandmarkCommentaryPrefs
import `fun`.readi.watch.data.loadPairedHrDevice
import `fun`.readi.watch.service.BleHeartRateProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeAndSettingsTest : WatchAppTest() {

    @Test
    fun homePagesThroughThePlanDaysAroundToday() {
        launch()
        waitFor("Today")
        waitFor("Intervals 3x400")
        // Today's page must not show an entry from another day.
        compose.onAllNodesWithText("Core Strength").assertCountEquals(0)
        compose.onRoot().performTouchInput { swipeLeft() }
        waitFor("Tomorrow")
        waitFor("Rest day")
        // From tomorrow, two right swipes go back past today to yesterday.
        repeat(2) { compose.onRoot().performTouchInput { swipeRight() } }
        waitFor("Yesterday")
        waitFor("Easy Run")
        waitFor("✓ Done")
    }

    @Test
    fun settingsSaveTheHrFilterAndSaveAndPushTheLandmarkToggles() {
        launch()
        tap("Settings")
        tap("High")
        awaitCondition { runBlocking { app.loadHrAccuracyFilter() } == HrAccuracyFilter.HIGH }

        tap("Landmark commentary")
        // Turning the toggle off reaches the backend as both values false, and is saved locally
        // too.
        awaitCondition { backend.landmarkPrefs() == (false to false) }
        assertEquals(LandmarkCommentaryPrefs(false, false), runBlocking { app.loadLandmarkCommentaryPrefs() })
        // The sub-option is disabled while commentary is off.
        waitFor("Only if sports related").assertIsNotEnabled()

        tap("Landmark commentary")
        awaitCondition { backend.landmarkPrefs() == (true to false) }
        tap("Only if sports related")
        awaitCondition { backend.landmarkPrefs() == (true to true) }
    }

    @Test
    fun pairingAStrapFromTheWarmUpSavesItAndTheWarmUpStreamsIt() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val strap = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(strap).setName("Polar H10")
        launch()
        tap("Running")
        tap("START")
        tap("Tap to pair")
        // Scanning starts asynchronously after the pairing tap, so results are sent only once a
        // callback is registered.
        awaitCondition { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(strap, null, -60, 0L))
        }
        tap("Polar H10")
        waitFor("Connecting")
        val gatt = shadowOf(strap).bluetoothGatts.last()
        val measurement = BluetoothGattCharacteristic(BleHeartRateProvider.HEART_RATE_MEASUREMENT_UUID, 0, 0)
        // A first reading on the pairing connection confirms the strap and saves it.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, byteArrayOf(0, 72))

        waitFor("Paired: Polar H10")
        assertEquals("00:11:22:33:44:55", runBlocking { app.loadPairedHrDevice() }?.mac)
        // The second connection is the warm-up streaming from the saved strap; its reading of 75
        // reaches the screen.
        awaitCondition { shadowOf(strap).bluetoothGatts.size == 2 }
        val serviceGatt = shadowOf(strap).bluetoothGatts.last()
        shadowOf(serviceGatt).gattCallback.onCharacteristicChanged(serviceGatt, measurement, byteArrayOf(0, 75))
        waitFor("75 bpm")
    }
}
