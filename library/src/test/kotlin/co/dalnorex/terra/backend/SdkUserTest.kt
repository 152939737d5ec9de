package co.dalnorex.terra.backend

import co.dalnorex.terra.ApiRule
import co.dalnorex.terra.InitialiseSDK
import co.dalnorex.terra.InitialiseSDKModel
import co.dalnorex.terra.Terra
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.awaitCallback
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.models.Users
import co.dalnorex.terra.samsung.TerraConnection
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A device user of the SDK: connected, listed at start and checked with the API. */
@RunWith(RobolectricTestRunner::class)
class SdkUserTest {
    @get:Rule
    val api = ApiRule()

    @Before
    fun developer() {
        // Scopes 1 and no webhook intervals: these tests need only a known developer, not timers.
        api.server.registerDeveloper("dev-1", "key-1", "1", listOf())
    }

    private fun samsungConnection(token: String = api.server.issueToken("dev-1")) =
        TerraConnection(token, "dev-1", "ref-1", api.context)

    @Test
    fun connectTerraRegistersTheDeviceUserThatCheckAuthAndInitialiseSdkThenSee() = runBlocking {
        val connection = samsungConnection()
        // join waits for the job checkAuth returns; before connectTerra no user exists, so
        // authenticated stays false.
        connection.checkAuth().join()
        assertFalse(connection.authenticated)

        connection.connectTerra().join()

        val user = api.server.users.single()
        assertEquals(user.userId, connection.userId)
        // The API user records the resource, this device's ANDROID_ID set by ApiRule and the
        // reference passed to the connection.
        assertEquals(listOf("SAMSUNG", "device-1", "ref-1"), listOf(user.resource, user.deviceId, user.referenceId))
        connection.checkAuth().join()
        assertTrue(connection.authenticated)
        val model = awaitCallback<InitialiseSDKModel?> { InitialiseSDK("dev-1", api.context).initialiseSDK(it) }
        assertEquals(listOf(Users(user.userId, "SAMSUNG")), model!!.users)
    }

    @Test
    fun refusedTokenConnectsNobodyAndTheConnectionStaysUsable() = runBlocking {
        val connection = samsungConnection(token = "not-issued")
        connection.connectTerra().join()
        // A refused token leaves userId as an empty string, not null.
        assertEquals("", connection.userId)
        assertTrue(api.server.users.isEmpty())

        // connectTerra takes a fresh token as an argument, so the same connection can retry after
        // a refusal.
        connection.connectTerra(token = api.server.issueToken("dev-1")).join()
        assertEquals(api.server.users.single().userId, connection.userId)
    }

    @Test
    fun unansweredRequestsFailQuietlyAndLaterOnesStillRun() = runBlocking {
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Failures in the library's background work would reach the default handler; collecting
        // them lets the test assert that none escaped, and finally restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            val sdk = InitialiseSDK("dev-1", api.context)
            val connection = samsungConnection()
            api.server.stop()
            // With the server stopped, initialiseSDK hands null to its callback instead of
            // hanging.
            assertNull(awaitCallback<InitialiseSDKModel?> { sdk.initialiseSDK(it) })
            connection.checkAuth().join()
            assertFalse(connection.authenticated)

            // The same server object is started again, so sdk and connection, built before the
            // stop, are reused.
            api.server.start()
            assertEquals("success", awaitCallback<InitialiseSDKModel?> { sdk.initialiseSDK(it) }!!.status)
            assertEquals(emptyList<Throwable>(), uncaught)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun managerAuthCheckReportsWhetherTheApiKnowsTheConnectedUser() {
        val manager = awaitCallback<Pair<TerraManager?, TerraError?>> { done ->
            Terra.instance("dev-1", null, api.context) { m, e -> done(m to e) }
        }.first!!
        assertFalse(awaitCallback { manager.checkAuth(Connections.FREESTYLE_LIBRE, it) })

        awaitCallback<Boolean> { done ->
            manager.initConnection(Connections.FREESTYLE_LIBRE, api.server.issueToken("dev-1"), api.context) { ok, _ -> done(ok) }
        }

        assertTrue(awaitCallback { manager.checkAuth(Connections.FREESTYLE_LIBRE, it) })
        // checkAuth is per connection: only FREESTYLE_LIBRE was connected, so SAMSUNG stays false,
        // and with no answer FREESTYLE_LIBRE also reports false.
        assertFalse(awaitCallback { manager.checkAuth(Connections.SAMSUNG, it) })
        api.server.stop()
        assertFalse(awaitCallback { manager.checkAuth(Connections.FREESTYLE_LIBRE, it) })
    }
}
