/*
 * Kotlinx-serializable record of one active plan; only id is required, and absent fields decode to
 * the declared defaults.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivePlanDTO(
    val id: String,
    val title: String? = null,
    val sportType: String = "RUNNING",
    val version: Int = 1,
    val totalSessions: Int = 0,
)
