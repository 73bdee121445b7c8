/*
 * Lists three sport kinds, each paired with a display name.
 */
package `fun`.readi.watch.data.model

enum class SportType(val displayName: String) {
    RUNNING("Running"),
    CYCLING("Cycling"),
    SWIMMING("Swimming");
}
