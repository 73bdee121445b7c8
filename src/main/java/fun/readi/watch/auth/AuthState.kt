/*
 * Sign-in states AuthManager publishes; Authenticated carries the validated user.
 */
package `fun`.readi.watch.auth

sealed class AuthState {
    data object Loading : AuthState()

    data object Unauthenticated : AuthState()

    data class Authenticated(val user: SessionUser) : AuthState()
}
