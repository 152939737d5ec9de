/*
 * Checks how Health Connect reads become Terra payloads: which records are gathered for each data
 * type, how they are cut into local days, which fields reach the server, and how missing
 * permissions and server failures show up. Each test connects a HealthConnectApp, inserts records
 * at times built with at, calls a TerraManager getter through fetch and then inspects the JSON the
 * ApiRule server received. Getters called with true are checked through pushed, and the returned
 * outputString must equal the push reference. Getters called with false are checked through
 * normalized, against the body sent to the normalize endpoint.
 */
package co.dalnorex.terra.healthconnect

import androidx.health.connect.client.HealthConnectStandIn
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Velocity
import androidx.health.connect.client.units.Volume
import co.dalnorex.terra.ApiRule
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.UnexpectedError
import co.dalnorex.terra.awaitCallback
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections.HEALTH_CONNECT
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectDataTest {
    @get:Rule
    val api = ApiRule()

    /**
     * Runs a getter whose callback gives success, payload and error, and waits for the callback.
     * It fails the test unless the call succeeded, then returns the payload, which the !! requires
     * to be non-null.
     */
    private fun <P> fetch(get: ((Boolean, P?, TerraError?) -> Unit) -> Unit): P =
        awaitCallback<Pair<Boolean, P?>> { done -> get { ok, payload, _ -> done(ok to payload) } }
            .also { assertTrue(it.first) }.second!!

    /**
     * Reads a named JSON array field as a list of objects; it throws if the field is missing or is
     * not an array of objects.
     */
    private fun JsonObject.list(name: String) = this[name].asJsonArray.map { it.asJsonObject }

    @Test
    fun activityIsPostedForWebhookDeliveryUnderTheReferenceGiven() {
        val app = HealthConnectApp(api)
        // Grants SpeedRecord read before connecting, on top of whatever the permission screen
        // allows, so the speed samples below can be read.
        HealthConnectStandIn.grant(app.activity, setOf(HealthPermission.getReadPermission(SpeedRecord::class)))
        app.connect()
        val runner = origin("com.example.runner")
        // The two route points are at minutes 10 and 20, and their altitude is 10 + it, which
        // gives elevations of 20 and 30 m for the elevation list to match.
        val route = listOf(10, 20).map { ExerciseRoute.Location(at(1, 10, it), 51.5, -0.1 + it / 1000.0, Length.meters(10.0 + it)) }
        // All of the session's data shares one origin. The 999-step record from another app
        // overlaps the session, but it must not count, so steps come out as 1200.
        app.insert(
            ExerciseSessionRecord(at(1, 10), at(1, 11), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = ExerciseRoute(route), metadata = runner),
            HeartRateRecord(at(1, 10), at(1, 10, 30), listOf(5 to 120L, 15 to 140L, 25 to 160L).map { HeartRateRecord.Sample(at(1, 10, it.first), it.second) }, metadata = runner),
            SpeedRecord(at(1, 10), at(1, 11), listOf(3.0, 4.0).mapIndexed { i, v -> SpeedRecord.Sample(at(1, 10, i), Velocity.metersPerSecond(v)) }, metadata = runner),
            StepsRecord(at(1, 10), at(1, 11), 1200, metadata = runner),
            StepsRecord(at(1, 10), at(1, 11), 999, metadata = origin("com.example.other")),
        )

        val payload = fetch<TerraActivityDataPayload> { app.manager.getActivity(HEALTH_CONNECT, date(at(1, 0)), date(at(1, 0)), true, it) }

        val (activities, reference) = app.pushed("activity")
        assertEquals(payload.outputString, reference)
        val run = activities.single().asJsonObject
        assertEquals("running", run["activityType"].asString)
        assertEquals(2, run.list("location").size)
        assertEquals(listOf(20.0, 30.0), run.list("elevation").map { it["elevationM"].asDouble })
        assertEquals(listOf(120L, 140L, 160L), run.list("hr").map { it["hr"].asLong })
        // avgHr is the mean of 120, 140 and 160, which is 140. avgSpeed is the mean of 3.0 and
        // 4.0, which is 3.5, and maxSpeed is the larger, 4.0.
        assertEquals(140L, run["avgHr"].asLong)
        assertEquals(3.5, run["avgSpeed"].asDouble, 1e-9)
        assertEquals(4.0, run["maxSpeed"].asDouble, 1e-9)
        assertEquals(1200L, run["steps"].asLong)
    }

    @Test
    fun activityTheApiCannotNormalizeGivesAnError() {
        val app = HealthConnectApp(api)
        app.connect()
        app.insert(ExerciseSessionRecord(at(1, 10), at(1, 11), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING))
        // With the server stopped, the normalize request cannot succeed, and the getter must
        // report UnexpectedError.
        api.server.stop()

        val error = awaitCallback<TerraError?> { done -> app.manager.getActivity(HEALTH_CONNECT, date(at(1, 0)), date(at(1, 0)), false) { _, _, e -> done(e) } }

        assertTrue(error is UnexpectedError)
    }

    @Test
    fun bodyIsNormalizedPerDayAndHandedBack() {
        val app = HealthConnectApp(api)
        app.connect()
        app.insert(
            HeightRecord(at(2, 8), Length.meters(1.8)),
            WeightRecord(at(1, 8), Mass.kilograms(70.0)),
            OxygenSaturationRecord(at(1, 8), Percentage(97.0)),
            LeanBodyMassRecord(at(1, 8), Mass.kilograms(55.0)),
        )

        // The range runs from noon two days ago to noon yesterday. It is widened to whole local
        // days, so two entries come back, each starting at its local midnight, oldest first.
        val payload = fetch<TerraBodyDataPayload> { app.manager.getBody(HEALTH_CONNECT, date(at(2, 12)), date(at(1, 12)), false, it) }

        assertEquals("success", payload.status)
        assertEquals(listOf(at(2, 0), at(1, 0)).map { it.toString() }, payload.data!!.map { it!!.metadata!!.start_time })
        // The height from two days ago lands only in the first day. The weight, SpO2 and lean mass
        // from yesterday land only in the second.
        val (first, second) = app.normalized("body").map { it.asJsonObject }
        assertEquals(1.8, first.list("heightInM").single()["height"].asDouble, 1e-9)
        assertTrue(first.list("weightInKg").isEmpty())
        assertEquals(70.0, second.list("weightInKg").single()["weight"].asDouble, 1e-9)
        assertEquals(97.0, second.list("spo2").single()["Spo2Percentage"].asDouble, 1e-9)
        assertEquals(55.0, second.list("leanBodyMass").single()["leanBodyMass"].asDouble, 1e-9)
    }

    @Test
    fun dailyIsSplitIntoLocalDaysAndNormalized() {
        val app = HealthConnectApp(api)
        app.connect()
        // On the older day the HRV readings average (45 + 62 + 70) / 3 = 59, and yesterday's
        // single reading gives 55. The 08:00 and 09:00 readings count even though the range starts
        // at 21:00, because the range is widened to whole local days.
        app.insert(
            StepsRecord(at(2, 9), at(2, 10), 500),
            StepsRecord(at(1, 9), at(1, 10), 800),
            HeartRateRecord(at(1, 9), at(1, 10), listOf(HeartRateRecord.Sample(at(1, 9, 30), 80))),
            HeartRateVariabilityRmssdRecord(at(2, 8), 45.0),
            HeartRateVariabilityRmssdRecord(at(2, 9), 62.0),
            HeartRateVariabilityRmssdRecord(at(2, 22), 70.0),
            HeartRateVariabilityRmssdRecord(at(1, 8), 55.0),
        )

        // 21:00 local is already the next day in UTC, west of it.
        val payload = fetch<TerraDailyDataPayload> { app.manager.getDaily(HEALTH_CONNECT, date(at(2, 21)), date(at(1, 21)), false, it) }

        assertEquals("success", payload.status)
        val days = app.normalized("daily").map { it.asJsonObject }
        // Each day window runs from local midnight to the next local midnight. Each end therefore
        // equals the next entry's start, and the last entry ends at today's midnight.
        assertEquals(listOf(at(2, 0), at(1, 0)).map { it.toEpochMilli() }, days.map { it["startTimeMilli"].asLong })
        assertEquals(listOf(at(1, 0), at(0, 0)).map { it.toEpochMilli() }, days.map { it["endTimeMilli"].asLong })
        assertEquals(listOf(500L, 800L), days.map { it["steps"].asLong })
        // The only heart-rate sample is yesterday's, so the first day's hr list is empty and minHr
        // exists to check only on the second day.
        assertEquals(listOf(0, 1), days.map { it.list("hr").size })
        assertEquals(listOf(59.0, 55.0), days.map { it["avgHrv"].asDouble })
        assertEquals(80L, days[1]["minHr"].asLong)
        // Each day carries the offset its window was cut with.
        assertEquals(localOffset.totalSeconds, days[1]["tz"].asInt)
    }

    @Test
    fun sleepIsPostedWithItsStagesAndTheSessionsSamples() {
        val app = HealthConnectApp(api)
        app.connect()
        val sleeper = origin("com.example.sleep")
        // The stages run from 23:00 two days ago to 07:00 yesterday, so the session crosses
        // midnight. The range queried is only the day it started on.
        val stages = listOf(
            SleepSessionRecord.Stage(at(2, 23), at(1, 1), SleepSessionRecord.STAGE_TYPE_LIGHT),
            SleepSessionRecord.Stage(at(1, 1), at(1, 3), SleepSessionRecord.STAGE_TYPE_DEEP),
            SleepSessionRecord.Stage(at(1, 3), at(1, 7), SleepSessionRecord.STAGE_TYPE_REM),
        )
        // The 99 bpm sample at the same time comes from another app. Only the sleep app's 55 is
        // attached to the night, so its hr list and avgHr are both 55.
        app.insert(
            SleepSessionRecord(at(2, 23), at(1, 7), stages = stages, metadata = sleeper),
            HeartRateRecord(at(1, 2), at(1, 3), listOf(HeartRateRecord.Sample(at(1, 2), 55)), metadata = sleeper),
            HeartRateRecord(at(1, 2), at(1, 3), listOf(HeartRateRecord.Sample(at(1, 2), 99)), metadata = origin("com.example.watch")),
            HeartRateVariabilityRmssdRecord(at(1, 2), 60.0, metadata = sleeper),
            OxygenSaturationRecord(at(1, 2), Percentage(96.0), metadata = sleeper),
            RespiratoryRateRecord(at(1, 2), 14.0, metadata = sleeper),
        )

        val payload = fetch<TerraSleepDataPayload> { app.manager.getSleep(HEALTH_CONNECT, date(at(2, 0)), date(at(2, 0)), true, it) }

        val (sleeps, reference) = app.pushed("sleep")
        assertEquals(payload.outputString, reference)
        val night = sleeps.single().asJsonObject
        assertEquals(listOf("light", "deep", "rem"), night.list("sleepSamples").map { it["sleep_stage"].asString })
        assertEquals(listOf(55L), night.list("hr").map { it["hr"].asLong })
        assertEquals(55L, night["avgHr"].asLong)
        assertEquals(60.0, night["avgHrv"].asDouble, 1e-9)
        assertEquals(96.0, night.list("spo2").single()["Spo2Percentage"].asDouble, 1e-9)
        assertEquals(14.0, night.list("respiratoryData").single()["breathPerMin"].asDouble, 1e-9)
        assertEquals(false, night["manual"].asBoolean)
    }

    @Test
    fun nutritionIsNormalizedWithEachMealAndTheDaysTotals() {
        val app = HealthConnectApp(api)
        app.connect()
        // Masses go in as grams and are expected back unchanged, e.g. vitamin B12 as 0.000002.
        // That is why the B12 check uses a tighter tolerance: it still tells the value from zero.
        app.insert(
            NutritionRecord(
                at(1, 12), at(1, 12, 30), name = "Lunch", mealType = 2,
                energy = Energy.kilocalories(600.0), energyFromFat = Energy.kilocalories(200.0),
                dietaryFiber = Mass.grams(8.0), cholesterol = Mass.grams(0.09), caffeine = Mass.grams(0.05),
                vitaminB12 = Mass.grams(0.000002), vitaminC = Mass.grams(0.03), transFat = Mass.grams(0.5),
            ),
            HydrationRecord(at(1, 13), at(1, 13, 1), Volume.milliliters(300.0)),
        )

        val payload = fetch<TerraNutritionDataPayload> { app.manager.getNutrition(HEALTH_CONNECT, date(at(1, 12)), date(at(1, 12)), false, it) }

        assertEquals("success", payload.status)
        // The meal's values appear on the meal and again in the day's totals. The hydration record
        // is not a meal, so it shows up only as the day's water, 300.
        val day = app.normalized("nutrition").single().asJsonObject
        val meal = day.list("meals").single()
        assertEquals("lunch", meal["type"].asString)
        assertEquals(8.0, meal["fiber"].asDouble, 1e-9)
        assertEquals(600.0, meal["calories"].asDouble, 1e-9)
        assertEquals(200.0, meal["caloriesFromFat"].asDouble, 1e-9)
        assertEquals(0.03, meal["vitaminC"].asDouble, 1e-9)
        assertEquals(0.000002, meal["vitaminB12"].asDouble, 1e-12)
        assertEquals(0.09, day["cholesterol"].asDouble, 1e-9)
        assertEquals(0.05, day["caffeine_consumed"].asDouble, 1e-9)
        assertEquals(600.0, day["energy"].asDouble, 1e-9)
        assertEquals(200.0, day["energy_from_fat"].asDouble, 1e-9)
        assertEquals(0.5, day["trans_fat"].asDouble, 1e-9)
        assertEquals(300.0, day["water"].asDouble, 1e-9)
    }

    @Test
    fun typesWithoutPermissionAreLeftOutAndTheRestStillRead() {
        val app = HealthConnectApp(api)
        // Only steps and heart rate are allowed; weight has no permission and must be skipped
        // without failing the whole read.
        val allowed = setOf(StepsRecord::class, HeartRateRecord::class).map { HealthPermission.getReadPermission(it) }.toSet()
        assertTrue(app.connect(allowed = allowed).first)
        app.insert(
            StepsRecord(at(1, 9), at(1, 10), 300),
            HeartRateRecord(at(1, 9), at(1, 10), listOf(HeartRateRecord.Sample(at(1, 9, 30), 70))),
            WeightRecord(at(1, 8), Mass.kilograms(70.0)),
        )

        fetch<TerraDailyDataPayload> { app.manager.getDaily(HEALTH_CONNECT, date(at(1, 12)), date(at(1, 12)), true, it) }
        fetch<TerraBodyDataPayload> { app.manager.getBody(HEALTH_CONNECT, date(at(1, 12)), date(at(1, 12)), true, it) }

        val day = app.pushed("daily").first.single().asJsonObject
        assertEquals(300L, day["steps"].asLong)
        assertEquals(70L, day["maxHr"].asLong)
        val body = app.pushed("body").first.single().asJsonObject
        // The body read still carries heart rate, while weight, which has no permission, gives an
        // empty list rather than an error.
        assertEquals(70L, body.list("hr").single()["hr"].asLong)
        assertTrue(body.list("weightInKg").isEmpty())
    }
}
