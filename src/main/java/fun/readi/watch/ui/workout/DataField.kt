package `fun`.readi.watch.ui.workout

/**
 * A metric displayable on a data-page tile.
 */
enum class DataField(val label: String, val unit: String) {
    // Timer shows elapsed workout time
    TIMER("Timer", ""),
    DISTANCE("Distance", "km"),
    PACE("Pace", "/km"),
    AVG_PACE("Avg Pace", "/km"),
    HR("HR", "bpm"),
    AVG_HR("Avg HR", "bpm"),
    // External HR sensor
    EXTERNAL_HR("Ext HR", "bpm"),
    EXTERNAL_AVG_HR("Ext Avg HR", "bpm"),
    /**
     * The unit is empty because ZONE and TIME_OF_DAY values carry their own meaning ("Z3",
     * "14:05").
     */
    ZONE("Zone", ""),
    TIME_OF_DAY("Time of Day", ""),
}
