/*
 * Wraps an optional InsightData payload, and a missing data field decodes to null.
 */
package `fun`.readi.watch.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InsightApiResponse(
    val data: InsightData? = null,
)
