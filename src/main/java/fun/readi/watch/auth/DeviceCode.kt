/*
 * Device-code reply decoded by AuthManager's requestDeviceCode.
 */
package `fun`.readi.watch.auth

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCode(
    val code: String,
    val expiresIn: Int,
)
