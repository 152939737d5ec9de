/*
 * Shared helpers for the Health Connect tests. Building a HealthConnectApp registers a developer
 * on the ApiRule server and creates a Robolectric activity and a TerraManager. After that, connect
 * drives initConnection and answers the permission screen, insert writes records through
 * HealthConnectClient, and pushed and normalized read back the JSON the server received. The
 * top-level functions give a wait that polls the main looper, plus time helpers that cut days with
 * the same fixed offset the SDK uses, so test instants line up with the SDK's day windows.
 */
package co.dalnorex.terra.healthconnect

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectStandIn
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import co.dalnorex.terra.ApiRule
import co.dalnorex.terra.Terra
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.awaitCallback
import co.dalnorex.terra.enums.Connections
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** An app with a developer account on the API stand-in, its activity and its Terra manager. */
class HealthConnectApp(val api: ApiRule, scopes: String = "1111111") {
    /**
     * setup() takes the activity through create, start and resume, so it can launch the permission
     * screen for a result.
     */
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val manager: TerraManager

    /** The Health Connect permission request of the last connection, if one was shown. */
    var permissionRequest: Intent? = null

    init {
        // The developer is registered before the manager is created with the same ID. The !! after
        // the wait fails the test if Terra.instance gives a null manager.
        api.server.registerDeveloper(DEV_ID, "key", scopes, listOf(60))
        manager = awaitCallback<TerraManager?> { done -> Terra.instance(DEV_ID, null, activity) { m, _ -> done(m) } }!!
    }

    /**
     * Connects the device's user; the user allows [allowed] of the permissions asked (all by
     * default) on the Health Connect screen. Gives what the connection completed with.
     */
    fun connect(connection: Connections = Connections.HEALTH_CONNECT, allowed: Set<String>? = null): Pair<Boolean, TerraError?> {
        // The callback may run on another thread, so its result is held in an AtomicReference and
        // polled from the test thread.
        val result = AtomicReference<Pair<Boolean, TerraError?>>()
        manager.initConnection(connection, api.server.issueToken(DEV_ID), activity) { ok, error -> result.set(ok to error) }
        val screen = shadowOf(activity)
        // Waits until either the permission screen has been started or the connection has already
        // finished, as when no screen is needed.
        idleUntil { screen.peekNextStartedActivityForResult() != null || result.get() != null }
        // Takes the started request off the shadow and answers it as the user would: allowed null
        // grants every permission asked for, and an empty set grants none.
        screen.nextStartedActivityForResult?.let {
            permissionRequest = it.intent
            screen.receiveResult(it.intent, Activity.RESULT_OK, HealthConnectStandIn.answerPermissionRequest(activity, it.intent, allowed))
        }
        idleUntil { result.get() != null }
        return result.get()
    }

    /**
     * runBlocking makes the suspend insert finish before the test goes on to read.
     */
    fun insert(vararg records: Record) = runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(records.toList()) }

    /** The JSON array pushed to the API's hook for a data type of a connection, with its reference. */
    fun pushed(dataType: String, resource: String = "health_connect"): Pair<JsonArray, String?> {
        // single() fails the test unless exactly one push reached that path.
        val push = api.server.pushes("$resource/$dataType/push").single()
        return JsonParser.parseString(push.body).asJsonArray to push.reference
    }

    /** The JSON array the API was sent to normalize for a data type. */
    fun normalized(dataType: String): JsonArray =
        JsonParser.parseString(api.server.received.single { it.path.startsWith("/v2/normalize/$dataType/") }.body).asJsonArray

    companion object {
        const val DEV_ID = "hc-dev"
    }
}

/** Runs the main looper until the condition holds (10 s at most). */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Once 10 s have passed, check throws IllegalStateException with this message, so the test
        // fails instead of hanging.
        check(System.currentTimeMillis() < deadline) { "condition not met within 10 s" }
        // Each pass runs the tasks posted to the main looper, then sleeps 10 ms so background
        // threads can move on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The device's offset from UTC, without summer time, as the SDK cuts days with it. */
val localOffset: ZoneOffset get() = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().rawOffset / 1000)

/** An instant on a day before today (local time), e.g. at(2, 10) is 10:00 two days ago. */
fun at(daysAgo: Long, hour: Int, minute: Int = 0): Instant =
    LocalDate.now(localOffset).minusDays(daysAgo).atTime(hour, minute).toInstant(localOffset)

fun date(instant: Instant): Date = Date.from(instant)

/**
 * Metadata carrying only a DataOrigin, used to mark which app a record came from.
 */
fun origin(packageName: String) = Metadata(DataOrigin(packageName))
