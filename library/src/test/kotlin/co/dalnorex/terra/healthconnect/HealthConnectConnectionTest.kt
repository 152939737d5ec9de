/*
 * Checks the Health Connect connection from start to finish under Robolectric: whether Health
 * Connect is available and its settings open, which permissions are asked for on connect, user
 * registration, reconnection when the SDK starts again, a refused request, the Google Fit origin
 * filter, the background sync worker and reads made before any connection. Each test builds a
 * HealthConnectApp, which registers a developer on the ApiRule server and creates a TerraManager.
 * The test then drives connect and insert on it. Last, it checks what the server received or what
 * the SDK wrote to its shared preferences. Steps that finish asynchronously are polled with
 * idleUntil rather than asserted at once.
 */
package co.dalnorex.terra.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectStandIn
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.StepsRecord
import co.dalnorex.terra.ApiRule
import co.dalnorex.terra.Terra
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.awaitCallback
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.models.Users
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthConnectConnectionTest {
    @get:Rule
    val api = ApiRule()

    /**
     * Opens the same preferences file the SDK stores its per-type last-update times in. It is a
     * getter, so each read opens the file from the current test's context.
     */
    private val prefs get() = api.context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

    @Test
    fun healthConnectIsAvailableAndItsSettingsOpen() {
        val app = HealthConnectApp(api)
        assertTrue(Terra.isHealthConnectAvailable(app.activity))

        // openHealthConnect is tried with an Activity and then with the application Context. Each
        // call must start an activity with the Health Connect settings action, read back from that
        // context's own Robolectric shadow.
        Terra.openHealthConnect(app.activity)

        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
        Terra.openHealthConnect(app.activity.application)
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(app.activity.application).nextStartedActivity.action)
    }

    @Test
    fun connectingAsksForTheMissingPermissionsStoresTheUserAndSchedulesTheSync() {
        val app = HealthConnectApp(api)
        val heartRate = HealthPermission.getReadPermission(HeartRateRecord::class)
        // Heart rate is granted before connecting, so the request below can be checked to leave it
        // out.
        HealthConnectStandIn.grant(app.activity, setOf(heartRate))
        val (ok, error) = app.connect()
        assertTrue(ok)
        assertNull(error)

        // From Android 14 on the system's Health Connect asks, for what is not granted yet.
        val request = app.permissionRequest!!
        assertEquals("com.google.android.healthconnect.controller", request.`package`)
        // The extra holds the permissions asked for: steps must be in it, and the heart rate
        // already granted must not.
        val asked = request.getStringArrayExtra(HealthConnectStandIn.EXTRA_PERMISSIONS)!!.toSet()
        assertTrue(HealthPermission.getReadPermission(StepsRecord::class) in asked)
        assertFalse(heartRate in asked)
        // Connecting registers exactly one user on the server, tied to the HEALTH_CONNECT resource
        // and the ApiRule device ID, and the SDK also keeps it in its static user list.
        val user = api.server.users.single()
        assertEquals("HEALTH_CONNECT", user.resource)
        assertEquals(ApiRule.DEVICE_ID, user.deviceId)
        assertTrue(Users(user.userId, "HEALTH_CONNECT") in TerraManager.users)
        assertNotNull(app.manager.healthConnect)
        // The sync worker's first run marks every permission's start.
        idleUntil { prefs.contains("co.dalnorex.last.update.activity}.HEALTH_CONNECT") }
    }

    @Test
    fun aConnectedUserIsReconnectedWhenTheSdkStartsAgain() {
        val app = HealthConnectApp(api)
        app.connect()
        app.insert(StepsRecord(at(1, 9), at(1, 10), 42))

        // A second Terra.instance with the same developer ID must find the stored user and connect
        // it again without initConnection. The steps inserted earlier reach the daily push only if
        // the restarted manager can read.
        val restarted = awaitCallback<TerraManager?> { done -> Terra.instance(HealthConnectApp.DEV_ID, null, app.activity) { m, _ -> done(m) } }!!
        awaitCallback<Boolean> { done -> restarted.getDaily(Connections.HEALTH_CONNECT, date(at(1, 12)), date(at(1, 12))) { ok, _, _ -> done(ok) } }

        // pushed expects exactly one daily push, so only the restarted manager's read can have
        // posted it.
        assertEquals(42L, app.pushed("daily").first.single().asJsonObject["steps"].asLong)
    }

    @Test
    fun aRefusedPermissionRequestFailsTheConnection() {
        val app = HealthConnectApp(api)

        // An empty allowed set answers the permission screen with nothing granted, and the
        // connection must report failure with an error.
        val (ok, error) = app.connect(allowed = emptySet())

        assertFalse(ok)
        assertNotNull(error)
    }

    @Test
    fun googleFitReadsOnlyWhatGoogleFitWrote() {
        val app = HealthConnectApp(api)
        app.connect(Connections.GOOGLE_FIT)
        // Two step records cover the same hour from different origins. Only the Google Fit one may
        // count, so the day's steps must be 100, not 107.
        for ((app_, count) in listOf("com.google.android.apps.fitness" to 100L, "com.example.other" to 7L)) {
            app.insert(StepsRecord(at(1, 9), at(1, 10), count, metadata = origin(app_)))
        }

        awaitCallback<Boolean> { done -> app.manager.getDaily(Connections.GOOGLE_FIT, date(at(1, 12)), date(at(1, 12))) { ok, _, _ -> done(ok) } }

        val (days, _) = app.pushed("daily", "google_fit")
        assertEquals(100L, days.single().asJsonObject["steps"].asLong)
        // Google Fit pushes use their own resource path, and their user parameter is the device ID
        // with a gsdk suffix.
        assertEquals(ApiRule.DEVICE_ID + "gsdk", api.server.pushes("google_fit/daily/push").single().userParam)
    }

    @Test
    fun theSyncWorkerPostsWhatIsDue() {
        // ACTIVITY, SAMPLES and NUTRITION; SAMPLES has nothing to sync and the run goes on past it.
        val app = HealthConnectApp(api, scopes = "110001")
        for (type in listOf("activity", "samples", "nutrition")) {
            // Setting each type's last update to a day back makes all three due on the worker's
            // first run, so records from one to two hours ago fall inside its window.
            prefs.edit().putLong("co.dalnorex.last.update.$type}.HEALTH_CONNECT", Instant.now().minusSeconds(86_400).epochSecond).apply()
        }
        app.insert(
            ExerciseSessionRecord(Instant.now().minusSeconds(7200), Instant.now().minusSeconds(3600), ExerciseSessionRecord.EXERCISE_TYPE_YOGA),
            NutritionRecord(Instant.now().minusSeconds(7200), Instant.now().minusSeconds(6000), name = "Soup"),
        )

        // connect comes after the inserts, so the sync that connecting schedules finds the records
        // already there.
        app.connect()

        idleUntil { api.server.pushes("health_connect/activity/push").isNotEmpty() && api.server.pushes("health_connect/nutrition/push").isNotEmpty() }
        val (activities, _) = app.pushed("activity")
        assertEquals("yoga", activities.single().asJsonObject["activityType"].asString)
        assertEquals("Soup", app.pushed("nutrition").first.flatMap { it.asJsonObject.getAsJsonArray("meals") }.single().asJsonObject["name"].asString)
        // After pushing, the worker moves the activity last-update time to about now; the 60 s
        // margin allows for the test's own run time.
        idleUntil { prefs.getLong("co.dalnorex.last.update.activity}.HEALTH_CONNECT", 0) > Instant.now().epochSecond - 60 }
    }

    @Test
    fun readingBeforeConnectingFails() {
        val app = HealthConnectApp(api)

        // The start date is a day after the end date, and no connection exists; the call must fail
        // with an error and no payload.
        val (ok, payload, error) = awaitCallback<Triple<Boolean, TerraActivityDataPayload?, TerraError?>> { done ->
            app.manager.getActivity(Connections.HEALTH_CONNECT, date(at(1, 0)), date(at(0, 0))) { ok, p, e -> done(Triple(ok, p, e)) }
        }

        assertFalse(ok)
        assertNull(payload)
        assertNotNull(error)
    }
}
