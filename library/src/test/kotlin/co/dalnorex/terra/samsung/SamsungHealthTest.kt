/*
 * Checks the Samsung connection against HealthDataStore, whose rows, grants, installed flag and
 * userAllows rule the tests set directly. The tests cover user registration and permission
 * requests, restoring a user the API already knows, the body, daily, sleep and activity reads,
 * leaving out refused types, failure without a connection, and the periodic schedulers. Times are
 * built around the fixed DAY: local gives epoch milliseconds from DAY's local midnight, so rows
 * land on known local days. After each getter, the helpers read back the single push or normalize
 * body the server received for that type.
 */
package co.dalnorex.terra.samsung

import android.content.Context
import co.dalnorex.terra.ApiRule
import co.dalnorex.terra.Terra
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.Unauthorised
import co.dalnorex.terra.awaitCallback
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.models.Users
import co.dalnorex.terra.timeZone
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.Date
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.api.ApiServer

@RunWith(RobolectricTestRunner::class)
class SamsungHealthTest {
    @get:Rule
    val api = ApiRule()

    @Before
    fun emptyStore() = HealthDataStore.reset()

    /** A UTC midnight; the getters read the day [DAY - timeZone, DAY + 24 h - timeZone). */
    private val dayStart = DAY - timeZone * 1000L
    /**
     * local(h) is h hours after the local midnight of DAY, in epoch ms. For example, local(44.0)
     * is 20:00 on the next local day.
     */
    private fun local(hours: Double) = dayStart + (hours * HOUR).toLong()
    /**
     * utc(h) is h hours after DAY's UTC midnight, given as a Date.
     */
    private fun utc(hours: Double) = Date(DAY + (hours * HOUR).toLong())

    private fun row(type: String, vararg values: Pair<String, Any?>) = HealthDataStore.insert(type, mapOf(*values))
    private fun key(type: String) = PermissionKey(type, PermissionType.READ)
    /**
     * Expects exactly one push for the type and parses its body as a JSON array; normalized does
     * the same for the normalize request.
     */
    private fun pushed(type: String): JsonArray =
        JsonParser.parseString(api.server.pushes("samsung/$type/push").single().body).asJsonArray
    private fun normalized(type: String): JsonArray =
        JsonParser.parseString(api.server.received.single { it.path == "/v2/normalize/$type/samsung" }.body).asJsonArray
    /**
     * Reads one numeric field from each object of a named array, as doubles.
     */
    private fun JsonObject.values(list: String, field: String) = getAsJsonArray(list).map { it.asJsonObject[field].asDouble }

    private fun manager(): TerraManager {
        // Registers the developer, then waits for the manager; manager!! fails the test if
        // creation gave null.
        api.server.registerDeveloper(DEV, "key", "1111", listOf())
        return awaitCallback { done -> Terra.instance(DEV, null, api.context) { manager, _ -> done(manager!!) } }
    }

    /**
     * Runs initConnection for the SAMSUNG connection with the chosen CustomPermissions and returns
     * its success and error as a pair.
     */
    private fun connect(manager: TerraManager, token: String, permissions: Set<CustomPermissions> = setOf()) =
        awaitCallback<Pair<Boolean, TerraError?>> { done ->
            manager.initConnection(Connections.SAMSUNG, token, api.context, permissions) { ok, error -> done(ok to error) }
        }

    /**
     * Creates a manager and asserts that connecting with a freshly issued token succeeds with no
     * error.
     */
    private fun connected(permissions: Set<CustomPermissions> = setOf()) =
        manager().also { assertEquals(true to null, connect(it, api.server.issueToken(DEV), permissions)) }

    /**
     * Unlike the Health Connect fetch, this returns the payload as nullable. The test fails unless
     * ok is true and error is null.
     */
    private fun <P> fetch(get: ((Boolean, P?, TerraError?) -> Unit) -> Unit): P? =
        awaitCallback<Triple<Boolean, P?, TerraError?>> { done -> get { ok, payload, error -> done(Triple(ok, payload, error)) } }
            .also { (ok, _, error) -> assertTrue(ok); assertNull(error) }.second

    /**
     * Polls every 20 ms for up to 10 s until all four per-type last-update keys exist, then
     * reports whether they do, so the caller can assert on the result.
     */
    private fun schedulersStarted(): Boolean {
        val keys = listOf("activity", "body", "daily", "sleep").map { "co.dalnorex.last.update.samsung.sdk.$it" }
        val deadline = System.currentTimeMillis() + 10_000
        while (!keys.all { prefs.contains(it) } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return keys.all { prefs.contains(it) }
    }

    private val prefs get() = api.context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

    @Test
    fun connectingRegistersTheUserAsksForTheMissingPermissionsAndStartsTheSchedulers() {
        // Heart rate is granted in advance and the user will refuse weight. Connecting must still
        // succeed, with sleep and sleep stage granted and weight not.
        HealthDataStore.grant(listOf(key(HEART_RATE)))
        HealthDataStore.userAllows = { it.dataType != WEIGHT }
        val manager = manager()

        val (ok, error) = connect(manager, api.server.issueToken(DEV), setOf(CustomPermissions.HEART_RATE, CustomPermissions.WEIGHT, CustomPermissions.SLEEP_ANALYSIS))

        assertTrue(ok)
        assertNull(error)
        assertNotNull(manager.samsungHealthStoreManager)
        // Asking for SLEEP_ANALYSIS must grant both the sleep and the sleep stage types.
        assertTrue(HealthDataStore.isGranted(key(SLEEP)) && HealthDataStore.isGranted(key(SLEEP_STAGE)))
        assertFalse(HealthDataStore.isGranted(key(WEIGHT)))
        val user = api.server.users.single()
        assertEquals("SAMSUNG" to ApiRule.DEVICE_ID, user.resource to user.deviceId)
        assertTrue(TerraManager.users.contains(Users(user.userId, "SAMSUNG")))
        // The requested permissions are saved by name, weight included even though the user
        // refused it.
        assertEquals(setOf("HEART_RATE", "WEIGHT", "SLEEP_ANALYSIS"), prefs.getStringSet("co.dalnorex.samsung.sdk.custom.permissions", null))
        // The periodic schedulers run at once; their first run stores the time to fetch from.
        assertTrue(schedulersStarted())
        // With no stored last-update times, the schedulers' first run must post no data.
        assertTrue(api.server.pushes("push").isEmpty())
    }

    @Test
    fun aRefusedTokenOrNoSamsungHealthAppFailsTheConnection() {
        val manager = manager()
        // A token the server never issued must be refused with Unauthorised.
        val (refused, refusal) = connect(manager, "not-a-token")
        assertFalse(refused)
        assertTrue(refusal is Unauthorised)

        // With the Samsung app marked as not installed, even a valid token must fail to connect.
        HealthDataStore.installed = false
        val (missing, noApp) = connect(manager, api.server.issueToken(DEV))
        assertFalse(missing)
        assertNotNull(noApp)
    }

    @Test
    fun aSamsungUserTheApiKnowsIsRestoredWhenTheSdkStarts() {
        // A user for this developer and device is placed on the server before the manager exists,
        // so Terra.instance must find that user and connect it again.
        api.server.users.add(ApiServer.User("user-1", DEV, "SAMSUNG", ApiRule.DEVICE_ID, null))
        HealthDataStore.grant(listOf(key(HEART_RATE)))
        row(HEART_RATE, "start_time" to local(8.0), "heart_rate" to 72f)

        val manager = manager()

        assertNotNull(manager.samsungHealthStoreManager)
        assertTrue(schedulersStarted())
        // The range is 01:00 to 02:00 local, yet the 08:00 reading is pushed, because the read
        // covers the whole local day.
        fetch<TerraBodyDataPayload> { manager.getBody(Connections.SAMSUNG, Date(local(1.0)), Date(local(2.0)), true, it) }
        assertEquals(listOf(72.0), pushed("body").single().asJsonObject.values("hr", "hr"))
    }

    @Test
    fun bodyIsPostedForTheWebhookADayAnEntry() {
        val manager = connected()
        // The range touches two local days: the third day's heart rate is left out.
        listOf(8.0, 44.0, 50.0).forEachIndexed { i, hours -> row(HEART_RATE, "start_time" to local(hours), "heart_rate" to 61.7f + i) }
        row(WEIGHT, "start_time" to local(9.0), "weight" to 80.5f, "height" to 1.81f, "body_fat" to 20f,
            "skeletal_muscle_mass" to 35f, "muscle_mass" to 60f, "basal_metabolic_rate" to 1700)
        row("com.samsung.health.blood_glucose", "start_time" to local(10.0), "glucose" to 5.5f)

        // The range runs from 20:00 on DAY to 21:00 the next day, so two body entries come back,
        // each starting at its local midnight.
        val payload = fetch<TerraBodyDataPayload> { manager.getBody(Connections.SAMSUNG, Date(local(20.0)), Date(local(45.0)), true, it) }!!

        val push = api.server.pushes("samsung/body/push").single()
        // The push carries the device ID as its user parameter and the payload's outputString as
        // its reference.
        assertEquals(ApiRule.DEVICE_ID, push.userParam)
        assertEquals(payload.outputString, push.reference)
        val (body, next) = pushed("body").map { it.asJsonObject }
        assertEquals(listOf(dayStart, dayStart + 24 * HOUR), listOf(body, next).map { it["startTimeInMilli"].asLong })
        assertEquals(listOf(listOf(61.0), listOf(62.0)), listOf(body, next).map { it.values("hr", "hr") })
        assertEquals(listOf(80.5), body.values("weightInKg", "weight"))
        assertEquals(listOf(1700.0), body.values("bmr", "bmr"))
        assertEquals(listOf(99.0), body.values("bloodGlucose", "bloodGlucodeLevel"))
    }

    @Test
    fun dailyIsNormalizedWithStepsExerciseAndHeartRate() {
        val manager = connected()
        // Two step-trend rows share the day. Only the row with source type -2 counts, so steps are
        // 5400 and distance is 3900, not the sums with the 12-step row.
        row(STEP_TREND, "day_time" to DAY, "source_type" to -2, "count" to 5400, "calorie" to 200f, "distance" to 3900f)
        row(STEP_TREND, "day_time" to DAY, "source_type" to 0, "count" to 12, "calorie" to 1f, "distance" to 9f)
        // Exercises of 20 and 10 minutes give activityMilliSeconds of 1,800,000, and their
        // calories give 150 + 100 = 250.
        row(EXERCISE, "start_time" to local(7.0), "duration" to 1_200_000L, "calorie" to 150f)
        row(EXERCISE, "start_time" to local(18.0), "duration" to 600_000L, "calorie" to 100f)
        // Heart rates of 58, 64 and 90 at 06:00, 07:00 and 08:00 give a min of 58 and a max of 90.
        // Their mean, 212 / 3 = 70.67, is expected as 70.
        listOf(58f, 64f, 90f).forEachIndexed { i, hr -> row(HEART_RATE, "start_time" to local(6.0 + i), "heart_rate" to hr) }

        val payload = fetch<TerraDailyDataPayload> { manager.getDaily(Connections.SAMSUNG, Date(local(8.0)), Date(local(21.0)), false, it) }!!

        // A single day entry results, starting at DAY's local midnight.
        assertEquals(Instant.ofEpochMilli(dayStart).toString(), payload.data!!.single().metadata!!.start_time)
        val daily = normalized("daily").single().asJsonObject
        assertEquals(5400, daily["steps"].asInt)
        assertEquals(3900.0, daily["distanceM"].asDouble, 0.0)
        // The exercise calories (250) win over the step trend's (200): the larger is kept.
        assertEquals(250.0, daily["activeEnergyBurnt"].asDouble, 0.0)
        assertEquals(1_800_000L, daily["activityMilliSeconds"].asLong)
        assertEquals(listOf(58L, 70L, 90L), listOf("minHr", "avgHr", "maxHr").map { daily[it].asLong })
        assertTrue(api.server.pushes("push").isEmpty())
    }

    @Test
    fun sleepSessionsArePostedWithTheirStagesHeartRateAndOxygen() {
        val manager = connected()
        row(SLEEP, "start_time" to local(1.0), "end_time" to local(7.0))
        // Two stage rows fall inside the 01:00 to 07:00 session and are expected back as deep and
        // rem, in time order.
        row(SLEEP_STAGE, "start_time" to local(1.0), "end_time" to local(3.0), "stage" to 40003)
        row(SLEEP_STAGE, "start_time" to local(3.0), "end_time" to local(4.0), "stage" to 40004)
        row(HEART_RATE, "start_time" to local(2.0), "heart_rate" to 50f)
        row(HEART_RATE, "start_time" to local(5.0), "heart_rate" to 56f)
        // The 09:00 reading is after the session ends, so only 50 and 56 are attached, and avgHr
        // is (50 + 56) / 2 = 53.
        row(HEART_RATE, "start_time" to local(9.0), "heart_rate" to 99f)
        row(OXYGEN, "start_time" to local(2.0), "spo2" to 97.0)

        val payload = fetch<TerraSleepDataPayload> { manager.getSleep(Connections.SAMSUNG, Date(local(0.0)), Date(local(12.0)), true, it) }!!

        assertEquals(payload.outputString, api.server.pushes("samsung/sleep/push").single().reference)
        val sleep = pushed("sleep").single().asJsonObject
        assertEquals(local(1.0) to local(7.0), sleep["startTimeInMilli"].asLong to sleep["endTimeInMilli"].asLong)
        assertEquals(listOf("deep", "rem"), sleep.getAsJsonArray("sleepSamples").map { it.asJsonObject["sleep_stage"].asString })
        assertEquals(listOf(50.0, 56.0), sleep.values("hr", "hr"))
        assertEquals(53L, sleep["avgHr"].asLong)
        assertEquals(listOf(97.0), sleep.values("spo2", "Spo2Percentage"))
    }

    @Test
    fun activityIsReadFromTheExerciseSessionsAndNormalized() {
        val manager = connected()
        // live_data, location_data and additional are stored gzipped, so the reader must unzip and
        // parse them. The first sample's power of 0 is dropped, leaving only 210 in the power
        // list.
        val live = """[{"start_time":${local(10.0)},"heart_rate":120,"speed":3.1,"cadence":80,"power":0},
            {"start_time":${local(10.1)},"heart_rate":140,"speed":3.4,"cadence":82,"power":210}]"""
        val route = """[{"start_time":${local(10.0)},"latitude":52.5,"longitude":13.4,"altitude":34}]"""
        // Two lengths of 18 and 20 strokes give swimStrokes of 38.
        val laps = """{"pool_length":25,"lengths":[{"duration":30,"interval":0,"stroke_count":18,"stroke_type":"freestyle"},
            {"duration":32,"interval":0,"stroke_count":20,"stroke_type":"freestyle"}]}"""
        row(EXERCISE, "start_time" to local(10.0), "end_time" to local(11.0), "exercise_type" to 14001,
            "duration" to 3_600_000L, "calorie" to 420f, "distance" to 1000f, "mean_heart_rate" to 130f,
            "live_data" to gzip(live), "location_data" to gzip(route), "additional" to gzip(laps))
        // A second exercise at 30 h falls on the next local day, outside the range, so a single
        // activity results.
        row(EXERCISE, "start_time" to local(30.0), "end_time" to local(31.0), "exercise_type" to 1002)

        val payload = fetch<TerraActivityDataPayload> { manager.getActivity(Connections.SAMSUNG, Date(local(0.0)), Date(local(24.0)), false, it) }!!

        assertEquals(Instant.ofEpochMilli(local(10.0)).toString(), payload.data!!.single().metadata!!.start_time)
        val activity = normalized("activity").single().asJsonObject
        assertEquals("14001", activity["activityType"].asString)
        assertEquals(listOf(120.0, 140.0), activity.values("hr", "hr"))
        assertEquals(listOf(210.0), activity.values("power", "watt"))
        assertEquals(listOf(52.5), activity.values("location", "latitude"))
        assertEquals(listOf(34.0), activity.values("elevation", "elevationM"))
        assertEquals(38L, activity["swimStrokes"].asLong)
        assertEquals(420.0, activity["activeEnergyBurnt"].asDouble, 0.0)
    }

    @Test
    fun aDataTypeTheUserDidNotAllowIsLeftOutAndTheRestIsRead() {
        // The user refuses heart rate when connecting. The body read must then give an empty hr
        // list and still include the weight.
        HealthDataStore.userAllows = { it.dataType != HEART_RATE }
        val manager = connected()
        row(HEART_RATE, "start_time" to local(8.0), "heart_rate" to 61f)
        row(WEIGHT, "start_time" to local(9.0), "weight" to 80f)

        fetch<TerraBodyDataPayload> { manager.getBody(Connections.SAMSUNG, Date(local(1.0)), Date(local(2.0)), true, it) }

        val body = pushed("body").single().asJsonObject
        assertEquals(listOf<Double>(), body.values("hr", "hr"))
        assertEquals(listOf(80.0), body.values("weightInKg", "weight"))
    }

    @Test
    fun withoutAConnectionTheDataCallsFail() {
        val manager = manager()
        // No initConnection ran, so the getter must fail with an error.
        val (ok, _, error) = awaitCallback<Triple<Boolean, Any?, TerraError?>> { done ->
            manager.getBody(Connections.SAMSUNG, utc(1.0), utc(2.0), true) { a, b, c -> done(Triple(a, b, c)) }
        }
        assertFalse(ok)
        assertNotNull(error)
    }

    @Test
    fun theSchedulersTheConnectionStartsStoreAFirstRunOrFetchOnceTheirTimerHasPassed() {
        val now = Instant.now().epochSecond
        // The timers are 8 h: body and sleep are due, daily is not, activity has never run.
        prefs.edit().putLong("co.dalnorex.last.update.samsung.sdk.body", now - 9 * 3600)
            .putLong("co.dalnorex.last.update.samsung.sdk.sleep", now - 9 * 3600)
            .putLong("co.dalnorex.last.update.samsung.sdk.daily", now - 7 * 3600).commit()
        // A heart-rate sample from two hours ago and a sleep session from three hours to one hour
        // ago are what the due body and sleep runs should push.
        row(HEART_RATE, "start_time" to System.currentTimeMillis() - 2 * HOUR, "heart_rate" to 66f)
        row(SLEEP, "start_time" to System.currentTimeMillis() - 3 * HOUR, "end_time" to System.currentTimeMillis() - HOUR)

        // Connecting starts the schedulers, which read the last-update times written above.
        connected()

        assertTrue(schedulersStarted())
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for at least two pushes, one for body and one for sleep.
        while (api.server.pushes("push").size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf(66.0), pushed("body").flatMap { it.asJsonObject.values("hr", "hr") })
        assertEquals(1, pushed("sleep").size())
        // The body and activity runs store the current time. Daily was not due, so its time stays
        // as written and nothing is pushed for it.
        assertTrue(prefs.getLong("co.dalnorex.last.update.samsung.sdk.body", 0) >= now)
        assertTrue(prefs.getLong("co.dalnorex.last.update.samsung.sdk.activity", 0) >= now)
        assertEquals(now - 7 * 3600, prefs.getLong("co.dalnorex.last.update.samsung.sdk.daily", 0))
        assertTrue(api.server.pushes("samsung/daily/push").isEmpty())
    }

    companion object {
        const val DEV = "dev-samsung"
        const val HOUR = 3_600_000L
        /**
         * DAY is a fixed UTC midnight, so the tests' day boundaries do not depend on today's date.
         */
        val DAY = Instant.parse("2024-03-04T00:00:00Z").toEpochMilli()
        const val HEART_RATE = "com.samsung.health.heart_rate"
        const val WEIGHT = "com.samsung.health.weight"
        const val SLEEP = "com.samsung.health.sleep"
        const val SLEEP_STAGE = "com.samsung.health.sleep_stage"
        const val OXYGEN = "com.samsung.health.oxygen_saturation"
        const val EXERCISE = "com.samsung.health.exercise"
        const val STEP_TREND = "com.samsung.shealth.step_daily_trend"

        /**
         * Gzips the bytes of a JSON string. use closes the GZIP stream, writing its trailer before
         * the bytes are taken.
         */
        fun gzip(json: String): ByteArray =
            ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json.toByteArray()) } }.toByteArray()
    }
}
