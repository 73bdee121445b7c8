/*
 * Checks the watch's sign-in manager against a test backend and a test phone data layer:
 * device-code expiry, what a session check does with the stored token, and which token start-up
 * picks. Each test gets a fresh backend and an emptied data layer, and takes the manager from the
 * application object.
 */
package `fun`.readi.watch.auth

import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.PutDataMapRequest
import `fun`.readi.stubs.DataLayerStandIn
import `fun`.readi.stubs.StandInBackend
import `fun`.readi.watch.ReadiWatchApp
import `fun`.readi.watch.awaitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private lateinit var backend: StandInBackend
    private lateinit var app: ReadiWatchApp
    private val auth get() = app.authManager

    @Before
    fun setUp() {
        backend = StandInBackend().start()
        DataLayerStandIn.reset()
        app = ApplicationProvider.getApplicationContext()
    }

    @After
    fun tearDown() = backend.shutdown()

    /**
     * Writes the token under the token-transfer path and key, as the phone would, and blocks until
     * the data layer accepts it.
     */
    private fun pushTokenFromPhone(token: String) = runBlocking {
        val request = PutDataMapRequest.create(TokenTransferService.PATH_AUTH_TOKEN)
        request.dataMap.putString(TokenTransferService.KEY_TOKEN, token)
        DataLayerStandIn(app).putDataItem(request.asPutDataRequest()).await()
    }

    @Test
    fun aDeviceCodeNotApprovedInTimeExpires() = runBlocking {
        val expired = auth.requestDeviceCode().getOrThrow().code
        // The backend is told the code lapsed, so the first poll result is the expired status
        // rather than a token.
        backend.expire(expired)
        assertEquals(PairingStatus.Expired, auth.pollForToken(expired).first())
    }

    @Test
    fun sessionCheckDropsTheTokenOnlyWhenTheServerRejectsIt() = runBlocking {
        // The backend never issued this token, so the check fails and the token is dropped.
        auth.storeToken("revoked-token")
        assertNull(auth.validateSession())
        assertNull(auth.getToken())

        val token = backend.issueToken()
        auth.storeToken(token)
        // With the backend down the check also fails, but the issued token stays stored.
        backend.shutdown()
        assertNull(auth.validateSession())
        assertEquals(token, auth.getToken())
    }

    @Test
    fun bootstrapPrefersTheDataLayerTokenAndOtherwiseSignsOut() {
        auth.storeToken("stale-token")
        // The stored token is stale and a valid one sits in the data layer; start-up must reach
        // the signed-in state with the latter.
        pushTokenFromPhone(backend.issueToken())
        auth.bootstrap(app)
        awaitUntil { auth.authState.value is AuthState.Authenticated }

        // With neither a data-layer token nor a stored one, start-up ends signed out.
        DataLayerStandIn.reset()
        auth.clearToken()
        auth.bootstrap(app)
        awaitUntil { auth.authState.value == AuthState.Unauthenticated }
    }
}
