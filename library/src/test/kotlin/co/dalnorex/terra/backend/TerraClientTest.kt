package co.dalnorex.terra.backend

import co.dalnorex.terra.ApiRule
import co.dalnorex.terra.DataPost
import co.dalnorex.terra.Terra
import co.dalnorex.terra.awaitCallback
import co.dalnorex.terra.backend.enums.Resource
import co.dalnorex.terra.backend.models.AuthenticateUser
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraAthleteDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraMenstruationDataPayload
import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.samsung.TerraConnection
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerraClientTest {
    @get:Rule
    val api = ApiRule()

    // 2001-09-09T01:46:40Z lies in the window, 2004-11-09 does not.
    private val from = Date(999_000_000_000)
    private val to = Date(1_000_500_000_000)
    private val inWindow = "2001-09-09T01:46:40Z"

    @Before
    fun developer() {
        api.server.registerDeveloper("dev-1", "key-1", "1", listOf())
    }

    private fun webUser(key: String = "key-1") =
        awaitCallback<AuthenticateUser?> { TerraClient.authenticateUser(Resource.GOOGLE_FIT, key, "dev-1", it) }!!

    private fun awaitNoUsers() {
        // Removal has no callback, so the user list is polled every 10 ms for up to 10 s; the
        // assert fails if users remain.
        val deadline = System.currentTimeMillis() + 10_000
        while (api.server.users.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(api.server.users.isEmpty())
    }

    /** A Samsung user on this device with two items of each type pushed, one in the window. */
    private fun deviceUserWithData(): TerraClient = runBlocking {
        TerraConnection(api.server.issueToken("dev-1"), "dev-1", null, api.context).connectTerra().join()
        val post = DataPost("dev-1", api.context)
        for (type in listOf("activity", "body", "daily", "sleep", "menstruation", "nutrition")) {
            // 1000000000000 is the in-window instant in milliseconds; 1100000000000 falls after
            // to.
            post.post("""[{"startTimeMilli":1000000000000},{"startTimeMilli":1100000000000}]""", dataType = type)
        }
        post.post("""{"gender":"female"}""", dataType = "athlete")
        // Exactly one user exists at this point, the device user just connected, and its id builds
        // the client.
        TerraClient(api.server.users.single().userId, "key-1", "dev-1")
    }

    @Test
    fun authenticateUserAddsAWebUserThatDeauthenticateUserRemoves() {
        val answer = webUser()
        val user = api.server.users.single()
        // Resource.GOOGLE_FIT is stored by the API as GOOGLEFIT.
        assertEquals(listOf("success", user.userId, "GOOGLEFIT"), listOf(answer.status, answer.user_id, user.resource))

        TerraClient.deauthenticateUser(user.userId, "dev-1", "key-1")
        awaitNoUsers()
    }

    @Test
    fun disconnectRemovesTheUser() {
        Terra.disconnect(webUser().user_id!!, "dev-1", "key-1")
        awaitNoUsers()
    }

    @Test
    fun gettersGiveWhatWasPushedForTheUserInTheWindow() {
        val client = deviceUserWithData()
        // The seconds overloads get the same window: from.time is in milliseconds, so 999000000000
        // / 1000 = 999000000.
        val s = from.time / 1000
        val e = to.time / 1000

        val activity = awaitCallback<TerraActivityDataPayload?> { client.getActivity(from, to, false, it) }!!
        assertEquals(api.server.users.single().userId, activity.user!!.user_id)
        assertEquals(inWindow, activity.data!!.single().metadata!!.start_time)
        assertEquals(inWindow, awaitCallback<TerraBodyDataPayload?> { client.getBody(s, e, false, it) }!!.data!!.single()!!.metadata!!.start_time)
        assertEquals(inWindow, awaitCallback<TerraDailyDataPayload?> { client.getDaily(from, to, false, it) }!!.data!!.single().metadata!!.start_time)
        assertEquals(inWindow, awaitCallback<TerraSleepDataPayload?> { client.getSleep(s, e, false, it) }!!.data!!.single().metadata!!.start_time)
        assertEquals(inWindow, awaitCallback<TerraMenstruationDataPayload?> { client.getMenstruation(from, to, false, it) }!!.data!!.single().metadata!!.start_time)
        assertEquals(inWindow, awaitCallback<TerraNutritionDataPayload?> { client.getNutrition(s, e, false, it) }!!.data!!.single().metadata!!.start_time)
        assertEquals("female", awaitCallback<TerraAthleteDataPayload?> { client.getAthlete(false, it) }!!.athlete!!.gender)
    }

    @Test
    fun withoutToWebhookFalseTheDataGoesToTheWebhook() {
        // toWebhook keeps its default here: the answer has no data, and the webhook delivery
        // sharing its reference carries the in-window item.
        val answer = awaitCallback<TerraBodyDataPayload?> { deviceUserWithData().getBody(from, to, callback = it) }!!

        assertNull(answer.data)
        val delivery = api.server.webhookDeliveries.single()
        assertEquals(answer.reference, delivery.reference)
        assertTrue(delivery.body.contains(inWindow))
    }

    @Test
    fun refusalsArriveAsErrorPayloadsAndNoAnswerAsNull() {
        // A refusal still produces a non-null payload; only its status and missing data show the
        // error.
        val unknownUser = awaitCallback<TerraSleepDataPayload?> { TerraClient("nobody", "key-1", "dev-1").getSleep(from, to, false, it) }!!
        assertEquals("error", unknownUser.status)
        assertNull(unknownUser.data)
        // webUser's !! holds even with a wrong key, because the refusal arrives as a payload with
        // status error.
        assertEquals("error", webUser(key = "wrong").status)
        val wrongKey = awaitCallback<TerraDailyDataPayload?> { TerraClient(webUser().user_id!!, "wrong", "dev-1").getDaily(from, to, false, it) }!!
        assertEquals("error", wrongKey.status)

        // Once the server is stopped, no payload exists, and the getter hands null to its
        // callback.
        api.server.stop()
        assertNull(awaitCallback<TerraNutritionDataPayload?> { TerraClient("nobody", "key-1", "dev-1").getNutrition(from, to, false, it) })
    }
}
