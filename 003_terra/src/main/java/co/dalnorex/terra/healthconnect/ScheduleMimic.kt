/*
 * Background worker that pulls Health Connect data for one resource across a list of permission
 * categories. doWork stops early unless a device id is stored and the Health Connect SDK is
 * available. It then builds one HealthConnect helper and, for each category, compares a timestamp
 * stored in shared preferences (keyed by category and resource) with the run's start time. When
 * that category's interval has passed, it fetches from the stored timestamp to now and records the
 * new time. The first run for a category only stores the timestamp.
 */
package co.dalnorex.terra.healthconnect

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import co.dalnorex.terra.EIGHT_HOURS
import co.dalnorex.terra.R
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.Permissions
import java.time.Instant
import java.util.Date

class ScheduleMimic(private val context: Context, private val workerParameters: WorkerParameters):
    CoroutineWorker(context, workerParameters) {
    private val preferences = context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

    /**
     * Epoch seconds taken when the worker is created, so every interval check in one run uses the
     * same reference point, while stored timestamps use the time of each write.
     */
    val now = Instant.now().epochSecond

    companion object {
        const val TAG = "HCScheduler"
    }

    /**
     * Supplies the notification WorkManager shows when this work runs in the foreground.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationCompat.Builder(context, "co.dalnorex.terra.notification")
            .setContentTitle("Terra is requesting information from Health Connect")
            .setSmallIcon(R.drawable.terra_light)
            .build()

        return ForegroundInfo(100112, notification)
    }

    override suspend fun doWork(): Result {
        val inputData = workerParameters.inputData.keyValueMap
        // With no stored device id the run ends as a success, so WorkManager schedules no retry.
        val devId = preferences.getString("co.dalnorex.dev.id", "")
        if (devId == "" || devId == null) {
            return Result.success();
        }
        var availabilityStatus = HealthConnectClient.sdkStatus(context);

        if (availabilityStatus != HealthConnectClient.SDK_AVAILABLE) {
            return Result.success();
        }

        // Input data must hold comma-separated Permissions names under "permissions" and a
        // resource name under "resource"; a missing key fails the cast and an unknown name throws.
        val permissions = (inputData["permissions"] as String).split(",")


        val hc = HealthConnect(context, devId, setOf(), null, null) {code,err ->}
        val resource = Connections.fromResource(inputData["resource"] as String)!!

        for (permissionName in permissions) {
            val perm = Permissions.valueOf(permissionName)

            // Defaults to now when nothing is stored, which is how the check below recognises a
            // first run.
            var lastUpdate = preferences.getLong("co.dalnorex.last.update.${perm.name.lowercase()}}.${resource.name}", now)



            // On a first sighting, store the current time and end the whole run, skipping any
            // later categories.
            if (lastUpdate == now) {
                preferences.edit().putLong("co.dalnorex.last.update.${perm.name.lowercase()}}.${resource.name}", now).apply()
                return Result.success();
            }

            if (perm == Permissions.ACTIVITY) {
                // The timer preference is divided by 1000 to compare with epoch seconds: a stored
                // 3,600,000 gives 3,600, so with lastUpdate 1,000,000 a fetch happens once now
                // exceeds 1,003,600.
                if (lastUpdate + (preferences.getLong("co.dalnorex.activity.timer", EIGHT_HOURS) / 1000) < now) {

                    val start = Date.from(Instant.ofEpochSecond(lastUpdate))
                    val end = Date.from(Instant.now())

                    hc.getActivity(resource, start, end,true)


                    // Written after the fetch call returns, so the next run's range starts at
                    // about this fetch's end.
                    preferences.edit().putLong("co.dalnorex.last.update.${perm.name.lowercase()}}.${resource.name}", Instant.now().epochSecond).apply()
                }
            } else if (perm == Permissions.BODY) {
                if (lastUpdate + (preferences.getLong("co.dalnorex.body.timer", EIGHT_HOURS) / 1000) < now) {

                    val start = Date.from(Instant.ofEpochSecond(lastUpdate))
                    val end = Date.from(Instant.now())

                    hc.getBody(resource, start, end,true)


                    preferences.edit().putLong("co.dalnorex.last.update.${perm.name.lowercase()}}.${resource.name}", Instant.now().epochSecond).apply()
                }
            } else if (perm == Permissions.DAILY) {
                if (lastUpdate + (preferences.getLong("co.dalnorex.daily.timer", EIGHT_HOURS) / 1000) < now) {

                    val start = Date.from(Instant.ofEpochSecond(lastUpdate))
                    val end = Date.from(Instant.now())

                    hc.getDaily(resource, start, end,true)


                    preferences.edit().putLong("co.dalnorex.last.update.${perm.name.lowercase()}}.${resource.name}", Instant.now().epochSecond).apply()
                }
            } else if (perm == Permissions.NUTRITION) {
                if (lastUpdate + (preferences.getLong("co.dalnorex.nutrition.timer", EIGHT_HOURS) / 1000) < now) {

                    val start = Date.from(Instant.ofEpochSecond(lastUpdate))
                    val end = Date.from(Instant.now())

                    hc.getNutrition(resource, start, end,true)


                    preferences.edit().putLong("co.dalnorex.last.update.${perm.name.lowercase()}}.${resource.name}", Instant.now().epochSecond).apply()
                }
            } else if (perm == Permissions.SLEEP) {
               if (lastUpdate + (preferences.getLong("co.dalnorex.sleep.timer", EIGHT_HOURS) / 1000) < now) {

                   val start = Date.from(Instant.ofEpochSecond(lastUpdate))
                   val end = Date.from(Instant.now())

                   hc.getSleep(resource, start, end, true)


                   preferences.edit().putLong("co.dalnorex.last.update.${perm.name.lowercase()}}.${resource.name}", Instant.now().epochSecond).apply()
               }
            } else {
                // Any category without a branch here ends the run at once.
                return Result.success();
            }
        }

        return Result.success();
    }
}
