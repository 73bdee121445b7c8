/*
 * Returns the zone number of the first of exactly five heart-rate ranges containing bpm; each
 * range excludes its maximum except the last, which includes it.
 */
package `fun`.readi.watch.service

import `fun`.readi.watch.data.model.HrZoneRange

fun computeCurrentZone(bpm: Int?, zones: List<HrZoneRange>?): Int? {
    if (bpm == null) return null
    if (zones == null || zones.size != 5) return null
    for ((zone, range) in zones.withIndex()) {
        if (zone + 1 == zones.size) {
            if (bpm in range.minBpm..range.maxBpm) {
                return range.zone
            }
        } else if (bpm in range.minBpm until range.maxBpm) {
            return range.zone
        }
    }
    return null
}
