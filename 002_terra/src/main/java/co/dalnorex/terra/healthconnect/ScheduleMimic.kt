/*
 * Runs as a WorkManager background job that pulls Health Connect data for one connection, one data
 * type at a time, and only when enough time has passed since that type was last pulled. The device
 * id and the per-type timers come from SharedPreferences, and the list of types and the resource
 * name come from the work input data. For each type, a stored last-update stamp in epoch seconds
 * is checked against its timer. When the type is due, a HealthConnect instance is asked for
 * records from the start of the stamp's UTC day up to now, and a fresh stamp is stored. Every
 * return reports success, so WorkManager does not retry a run that skipped types or fetched
 * nothing.
 */
package co.dalnorex.terra.healthconnect

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import co.dalnorex.terra.EIGHT_HOURS
import co.dalnorex.terra.R
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.Permissions
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

class ScheduleMimic(
    private val context: Context,
    private val workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {
    /**
     * Holds the device id, the per-type timers in milliseconds and the per-type, per-connection
     * last-update stamps in seconds.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)


    /**
     * Taken once when the worker object is built, in epoch seconds. Every due check in a run
     * compares against this one value, while new stamps use the clock at write time, so a stored
     * stamp is slightly later than this.
     */
    val now = Instant.now().epochSecond

    companion object {
        const val TAG = "HCScheduler"
    }

    /**
     * WorkManager asks for this when it runs the job in the foreground. On Android 8 and later,
     * the notification only shows if a channel with this id was created beforehand.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationCompat.Builder(context, "co.dalnorex.terra.notification")
            .setContentTitle("Terra is requesting information from Health Connect")
            .setSmallIcon(R.drawable.terra_light)
            .build()
        return ForegroundInfo(100112, notification)
    }

    override suspend fun doWork(): ListenableWorker.Result {
        val inputData = workerParameters.inputData.keyValueMap
        val devId = preferences.getString("co.dalnorex.dev.id", "")

        // Without a device id there is nothing to sync for, so the run ends as success.
        if (devId == null || devId == "") {
            return ListenableWorker.Result.success()
        }

        // If Health Connect is missing or needs an update, the run also ends as success rather
        // than failure.
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            return ListenableWorker.Result.success()
        }

        // The input must hold "permissions" as a comma-separated list of Permissions names, and
        // the cast throws if the key is missing. For example, "ACTIVITY,SLEEP" gives two passes of
        // the loop.
        val permissionsString = inputData["permissions"] as String
        val permissionsArray = permissionsString.split(",")
        // Background instance: no extra permissions requested, result callback ignored
        val hc = HealthConnect(context, devId, emptySet(), null, null, null, false) { _, _ -> }

        val resource = inputData["resource"] as String
        // The resource must map to a Connections value, or the !! throws. connection.name becomes
        // the suffix of every stamp key.
        val connection = Connections.fromResource(resource)!!

        for (value in permissionsArray) {
            // valueOf throws IllegalArgumentException for any name not in Permissions, including
            // one with a space after a comma.
            val permission = Permissions.valueOf(value)
            // Defaulting to now marks a missing stamp. The key must be exactly the same string in
            // every read and write below, or a stored stamp would never be found again.
            var lastUpdate =
                preferences.getLong(
                    "co.dalnorex.last.update.${permission.name.lowercase()}}." + connection.name,
                    now
                )
            // No previous update stored: record the current time and stop for this run
            if (lastUpdate == now) {
                val pref = preferences.edit()
                pref.putLong(
                    "co.dalnorex.last.update.${permission.name.lowercase()}}." + connection.name,
                    now
                ).apply()
                // Returning here ends the whole run, not just this type. Types later in the list
                // wait for the next run, and a first-seen type is only stamped, not fetched.
                return ListenableWorker.Result.success()
            }


            when (permission) {
                Permissions.ACTIVITY -> {
                    // Timers are stored in milliseconds and divided down to seconds. For example,
                    // a timer of 28,800,000 ms is 28,800 s, so a stamp of 1,000,000 becomes due
                    // only once now is greater than 1,028,800.
                    if (
                        lastUpdate + preferences.getLong(
                            "co.dalnorex.activity.timer",
                            EIGHT_HOURS
                        ) / 1000 < now
                    ) {
                        // Truncating an Instant to days works in UTC, so the window starts at UTC
                        // midnight of the stamp's day. A stamp of 1,000,000 gives a start of
                        // 950,400, which fetches again the part of that day already covered.
                        val startTime =
                            Date.from(Instant.ofEpochSecond(lastUpdate).truncatedTo(ChronoUnit.DAYS))
                        val endTime = Date.from(Instant.now())

                        hc.getActivity(
                            connection,
                            startTime,
                            endTime,
                            true
                        )
                        // The stamp advances only after the fetch call returns. If the call
                        // throws, the old stamp stays, and the next run starts from the same day
                        // again.
                        val pref = preferences.edit()
                        pref.putLong(
                            "co.dalnorex.last.update.${permission.name.lowercase()}}." + connection.name,
                            Instant.now().epochSecond
                        ).apply()
                    }
                }

                // Same due check, window and stamp update as ACTIVITY, driven by the daily timer
                // key.
                Permissions.DAILY -> {
                    if (
                        lastUpdate + preferences.getLong(
                            "co.dalnorex.daily.timer",
                            EIGHT_HOURS
                        ) / 1000 < now
                    ) {
                        val startTime =
                            Date.from(Instant.ofEpochSecond(lastUpdate).truncatedTo(ChronoUnit.DAYS))
                        val endTime = Date.from(Instant.now())

                        hc.getDaily(
                            connection,
                            startTime,
                            endTime,
                            true
                        )
                        val pref = preferences.edit()
                        pref.putLong(
                            "co.dalnorex.last.update.${permission.name.lowercase()}}." + connection.name,
                            Instant.now().epochSecond
                        ).apply()
                    }
                }

                // Same pattern as ACTIVITY, driven by the sleep timer key.
                Permissions.SLEEP -> {
                    if (
                        lastUpdate + preferences.getLong(
                            "co.dalnorex.sleep.timer",
                            EIGHT_HOURS
                        ) / 1000 < now
                    ) {
                        val startTime =
                            Date.from(Instant.ofEpochSecond(lastUpdate).truncatedTo(ChronoUnit.DAYS))
                        val endTime = Date.from(Instant.now())

                        hc.getSleep(
                            connection,
                            startTime,
                            endTime,
                            true
                        )
                        val pref = preferences.edit()
                        pref.putLong(
                            "co.dalnorex.last.update.${permission.name.lowercase()}}." + connection.name,
                            Instant.now().epochSecond
                        ).apply()
                    }
                }

                // Same pattern as ACTIVITY, driven by the nutrition timer key.
                Permissions.NUTRITION -> {
                    if (
                        lastUpdate + preferences.getLong(
                            "co.dalnorex.nutrition.timer",
                            EIGHT_HOURS
                        ) / 1000 < now
                    ) {
                        val startTime =
                            Date.from(Instant.ofEpochSecond(lastUpdate).truncatedTo(ChronoUnit.DAYS))
                        val endTime = Date.from(Instant.now())
                        hc.getNutrition(
                            connection,
                            startTime,
                            endTime,
                            true
                        )
                        val pref = preferences.edit()
                        pref.putLong(
                            "co.dalnorex.last.update.${permission.name.lowercase()}}." + connection.name,
                            Instant.now().epochSecond
                        ).apply()
                    }
                }


                // Same pattern as ACTIVITY, driven by the body timer key.
                Permissions.BODY -> {
                    if (
                        lastUpdate + preferences.getLong(
                            "co.dalnorex.body.timer",
                            EIGHT_HOURS
                        ) / 1000 < now
                    ) {
                        val startTime =
                            Date.from(Instant.ofEpochSecond(lastUpdate).truncatedTo(ChronoUnit.DAYS))
                        val endTime = Date.from(Instant.now())

                        hc.getBody(
                            connection,
                            startTime,
                            endTime,
                            true
                        )
                        val pref = preferences.edit()
                        pref.putLong(
                            "co.dalnorex.last.update.${permission.name.lowercase()}}." + connection.name,
                            Instant.now().epochSecond
                        ).apply()
                    }
                }

                else -> {
                    // Any other permission has nothing to sync here; the run goes on to the next.
                    continue
                }
            }
        }
        // Reached after every listed type has been checked, whether or not any of them was due.
        return ListenableWorker.Result.success()
    }
}
