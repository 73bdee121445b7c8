/*
 * Pairs a heart-rate accuracy filter value with its shown label and subtitle.
 */
package `fun`.readi.watch.ui.settings

import `fun`.readi.watch.data.HrAccuracyFilter

data class FilterRowSpec(
    val value: HrAccuracyFilter,
    val label: String,
    val subtitle: String,
)
