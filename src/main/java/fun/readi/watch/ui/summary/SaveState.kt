/*
 * Names four save outcomes: in progress, done, queued, or failed.
 */
package `fun`.readi.watch.ui.summary

enum class SaveState {
    Saving,
    Saved,
    Queued,
    Error
}
