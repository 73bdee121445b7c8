package `fun`.readi.watch.ui

import com.google.android.gms.wearable.PutDataMapRequest
import `fun`.readi.stubs.DataLayerStandIn
import `fun`.readi.watch.auth.AuthState
import `fun`.readi.watch.auth.TokenTransferService
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class SignInTest : WatchAppTest() {

    @Test
    fun aDeviceCodeApprovedAtTheServerOpensHomeOnTodaysPlan() {
        launch(signedIn = false)
        tap("Sign in with a code")
        waitFor("Enter this code")
        // Read only once the code screen shows; the !! fails the test if the backend has recorded
        // no device code by then.
        val code = backend.lastDeviceCode!!
        waitFor(code)
        backend.approve(code)
        // The wait here is 15 s instead of the default 10 s, to cover the time from approval to
        // the home screen.
        waitFor("Today", timeoutMs = 15_000)
        waitFor("Intervals 3x400")
    }

    @Test
    fun aTokenPushedByThePhoneOpensHome() {
        launch(signedIn = false)
        waitFor("Sign in with a code")
        val phone = DataLayerStandIn(app)
        val request = PutDataMapRequest.create(TokenTransferService.PATH_AUTH_TOKEN)
        request.dataMap.putString(TokenTransferService.KEY_TOKEN, backend.issueToken())
        runBlocking { phone.putDataItem(request.asPutDataRequest()).await() }
        Robolectric.setupService(TokenTransferService::class.java).onDataChanged(DataLayerStandIn.changedEvents())
        waitFor("Intervals 3x400")
        assertEquals("user-1", (app.authManager.authState.value as AuthState.Authenticated).user.id)
    }

    @Test
    fun signingOutInSettingsReturnsToSignIn() {
        launch()
        val token = app.authManager.getToken()!!
        tap("Settings")
        tap("Sign out")
        waitFor("Sign in with a code")
        assertNull(app.authManager.getToken())
        // The old token is also checked at the backend, so signing out must invalidate it there,
        // not only forget it on the watch.
        assertFalse(backend.isTokenValid(token))
    }
}
