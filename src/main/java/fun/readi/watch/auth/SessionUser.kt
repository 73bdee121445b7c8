/*
 * User fields read from the session reply; role defaults to RUNNER.
 */
package `fun`.readi.watch.auth

import kotlinx.serialization.Serializable

@Serializable
data class SessionUser(
    val id: String,
    val name: String? = null,
    val email: String? = null,
    val role: String = "RUNNER",
)
