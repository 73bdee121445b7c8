/*
 * Persists one paired heart-rate strap as a JSON string under a single key in workoutDataStore.
 * Saving validates the MAC and overwrites that key, clearing removes it, and readers get null when
 * the key is absent or undecodable.
 */
package `fun`.readi.watch.data

import android.bluetooth.BluetoothAdapter
import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored, so stored JSON with extra fields still decodes instead of becoming
 * null.
 */
private val pairedHrDeviceJson = Json { ignoreUnknownKeys = true }

// Read errors fall back to empty preferences; undecodable stored values yield null.
fun Context.pairedHrDeviceFlow(): Flow<PairedHrDevice?> =
    workoutDataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs: Preferences ->
            prefs[WorkoutDataKeys.PAIRED_HR_DEVICE_KEY]?.let { raw ->
                runCatching { pairedHrDeviceJson.decodeFromString<PairedHrDevice>(raw) }.getOrNull()
            }
        }

/**
 * Takes only the first emission, returning the currently stored device or null without staying
 * subscribed.
 */
suspend fun Context.loadPairedHrDevice(): PairedHrDevice? = pairedHrDeviceFlow().first()

suspend fun Context.savePairedHrDevice(device: PairedHrDevice) {
    // An invalid MAC throws IllegalArgumentException here, before any write, so the stored value
    // stays unchanged.
    require(BluetoothAdapter.checkBluetoothAddress(device.mac)) {
        "Refusing to persist PairedHrDevice with invalid MAC: ${device.mac}"
    }
    val encoded: String = pairedHrDeviceJson.encodeToString(device)
    workoutDataStore.edit {
        it[WorkoutDataKeys.PAIRED_HR_DEVICE_KEY] = encoded
    }
}

suspend fun Context.clearPairedHrDevice() {
    workoutDataStore.edit { it.remove(WorkoutDataKeys.PAIRED_HR_DEVICE_KEY) }
}
