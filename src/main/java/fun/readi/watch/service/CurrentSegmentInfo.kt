/*
 * Bundles one flat segment with its position index and the total segment count into a single
 * immutable value.
 */
package `fun`.readi.watch.service

data class CurrentSegmentInfo(
    val index: Int,
    val total: Int,
    val segment: FlatSegment,
)
