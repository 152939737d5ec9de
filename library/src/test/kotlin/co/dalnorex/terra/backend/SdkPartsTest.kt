/*
 * Tests DataPost and Permissions.fromScopes directly. DataPost pushes a payload to the hook path
 * for its data type under the device's user parameter. When given a date, it removes that date
 * from the pending-chunk set in shared preferences only after the push is accepted. A refused push
 * throws and leaves the set alone.
 */
package co.dalnorex.terra.backend

import android.content.Context
import co.dalnorex.terra.ApiRule
import co.dalnorex.terra.DataPost
import co.dalnorex.terra.Permissions
import java.io.IOException
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkPartsTest {
    @get:Rule
    val api = ApiRule()

    @Test
    fun postPushesToTheHookAndDropsThePostedPendingChunk() {
        api.server.registerDeveloper("dev-1", "key-1", "1", listOf())
        val chunks = api.context.getSharedPreferences("co.dalnorex.terra.chunks", Context.MODE_PRIVATE)
        val posted = Instant.parse("2024-03-01T00:00:00Z")
        val pending = Instant.parse("2024-03-02T00:00:00Z")
        // Two pending chunk dates are stored as ISO instants; posting with date = posted is
        // expected to leave only pending.
        chunks.edit().putStringSet("co.dalnorex.terra.samsung.body", setOf(posted.toString(), pending.toString())).commit()

        DataPost("dev-1", api.context).post("""[{"startTimeInMilli":1}]""", dataType = "body", date = posted)
        // The fslSDK type goes to freestylelibre/push, and its user parameter is the device id
        // with sfsl appended.
        DataPost("dev-1", api.context).post("{}", dataType = "fslSDK")

        val push = api.server.pushes("samsung/body/push").single()
        assertEquals(listOf("device-1", """[{"startTimeInMilli":1}]"""), listOf(push.userParam, push.body))
        assertEquals("device-1sfsl", api.server.pushes("freestylelibre/push").single().userParam)
        assertEquals(setOf(pending.toString()), chunks.getStringSet("co.dalnorex.terra.samsung.body", null))
    }

    @Test
    fun refusedPostThrowsAndKeepsItsPendingChunk() {
        val chunks = api.context.getSharedPreferences("co.dalnorex.terra.chunks", Context.MODE_PRIVATE)
        val pending = Instant.parse("2024-03-02T00:00:00Z")
        chunks.edit().putStringSet("co.dalnorex.terra.samsung.body", setOf(pending.toString())).commit()

        assertThrows(IOException::class.java) { DataPost("unknown-dev", api.context).post("{}", dataType = "body", date = pending) }
        assertEquals(setOf(pending.toString()), chunks.getStringSet("co.dalnorex.terra.samsung.body", null))
    }

    @Test
    fun scopesMapByPositionSkippingTheSecond() {
        // Positions 0, 2 and 3 are set and give three permissions; per the test name the second
        // position maps to nothing, so seven ones give every value but ATHLETE.
        assertEquals(setOf(Permissions.NUTRITION, Permissions.SLEEP, Permissions.DAILY), Permissions.fromScopes("101100"))
        assertEquals(Permissions.values().toSet() - Permissions.ATHLETE, Permissions.fromScopes("1111111"))
    }
}
