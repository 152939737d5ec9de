package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.enums.Permissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerraStartTest {
    @get:Rule
    val api = ApiRule()

    private fun instance(devId: String) = awaitCallback<Pair<TerraManager?, TerraError?>> { done ->
        Terra.instance(devId, null, api.context) { manager, error -> done(manager to error) }
    }

    @Test
    fun instanceTakesPermissionsAndTimersFromTheApi() {
        api.server.registerDeveloper("dev-1", "key-1", "1001", listOf(60, 120))

        val (manager, error) = instance("dev-1")

        assertNull(error)
        assertEquals(setOf(Permissions.ACTIVITY, Permissions.SLEEP), manager!!.permissions)
        // Intervals are minutes turned into milliseconds: 60 × 60 000 = 3 600 000 for body and 120
        // gives 7 200 000 for sleep; no third interval was registered, and the daily timer is
        // expected to be EIGHT_HOURS.
        assertEquals(3_600_000L, manager.bodyTimer)
        assertEquals(7_200_000L, manager.sleepTimer)
        assertEquals(EIGHT_HOURS, manager.dailyTimer)
        val prefs = api.context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
        assertEquals("dev-1", prefs.getString("co.dalnorex.dev.id", null))
        assertEquals(3_600_000L, prefs.getLong("co.dalnorex.body.timer", 0))
        assertEquals(7_200_000L, prefs.getLong("co.dalnorex.sleep.timer", 0))
    }

    @Test
    fun refusedDevIdOrNoAnswerGivesAnError() {
        val (refused, refusal) = instance("unknown-dev")
        assertNull(refused)
        assertTrue(refusal is Unauthorised)

        // The same unknown id is reused: with the server down no refusal can arrive, so the error
        // is NoInternet instead of Unauthorised.
        api.server.stop()
        val (unanswered, noAnswer) = instance("unknown-dev")
        assertNull(unanswered)
        assertTrue(noAnswer is NoInternet)
    }
}
