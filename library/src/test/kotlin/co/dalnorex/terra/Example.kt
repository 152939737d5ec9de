package co.dalnorex.terra

import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectStandIn
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.healthconnect.idleUntil
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The example run (README): an app starts the SDK against the web API stand-in, connects its user
 * to Health Connect (the stand-in client, holding records the example writes) and fetches a day of
 * daily data, normalized by the API.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @get:Rule
    val api = ApiRule()

    @Test
    fun run() {
        val app = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The developer's account on the API: scopes 0b1101 and webhook intervals in minutes.
        api.server.registerDeveloper("example-dev", "example-key", "1101", listOf(30, 240, 60))

        val (manager, error) = awaitCallback<Pair<TerraManager?, TerraError?>> { done ->
            Terra.instance("example-dev", "example-reference", app) { m, e -> done(m to e) }
        }
        // check throws IllegalStateException with the error's message when instance failed, and
        // lets the compiler treat manager as non-null below.
        check(manager != null) { "Terra.instance failed: ${error?.message}" }
        println("Terra.instance: permissions ${manager.permissions}")
        // TerraStartTest shows the first two intervals come back as body and sleep timers in
        // milliseconds, so 30 and 240 print as 1800000 and 14400000.
        println("Terra.instance: timers (ms) body ${manager.bodyTimer}, sleep ${manager.sleepTimer}, " +
            "daily ${manager.dailyTimer}, nutrition ${manager.nutritionTimer}, activity ${manager.activityTimer}")

        // What the user's phone recorded in the last hours, and the read permissions the user gave.
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        runBlocking {
            // The steps record spans two hours ago to one hour ago with 4200 steps; both
            // heart-rate samples (5400 s and 4000 s back) fall inside that hour, well within the
            // one-day window getDaily asks for.
            HealthConnectClient.getOrCreate(app).insertRecords(listOf(
                StepsRecord(now.minusSeconds(7200), now.minusSeconds(3600), 4200),
                HeartRateRecord(now.minusSeconds(7200), now.minusSeconds(3600),
                    listOf(HeartRateRecord.Sample(now.minusSeconds(5400), 72), HeartRateRecord.Sample(now.minusSeconds(4000), 96))),
            ))
        }
        // Only read access to steps and heart rate is granted, matching the two CustomPermissions
        // passed to initConnection.
        HealthConnectStandIn.grant(app, setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class),
        ))

        // initConnection answers through a callback; the AtomicReference carries its result across
        // threads so idleUntil can test for it.
        val connected = AtomicReference<Pair<Boolean, TerraError?>>()
        manager.initConnection(
            Connections.HEALTH_CONNECT, api.server.issueToken("example-dev"), app,
            setOf(CustomPermissions.STEPS, CustomPermissions.HEART_RATE)
        ) { ok, e -> connected.set(ok to e) }
        idleUntil { connected.get() != null }
        println("initConnection(HEALTH_CONNECT): success ${connected.get().first}, users ${TerraManager.users}")

        val daily = awaitCallback<TerraDailyDataPayload?> { done ->
            manager.getDaily(Connections.HEALTH_CONNECT, Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now), false) { _, payload, _ -> done(payload) }
        }
        println("getDaily: status ${daily?.status}, ${daily?.data?.size} day(s) normalized by the API")
        println("getDaily: raw data the API was sent: " + api.server.received.last { it.path.startsWith("/v2/normalize/daily/") }.body)
    }
}
