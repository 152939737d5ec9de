/*
 * Runs a started Android service that polls a health data store for five kinds of records on a
 * background thread. onStartCommand reads the per-source intervals, a device id and each source's
 * last fetched time from one SharedPreferences file. It then builds the five fetchers around a
 * shared HealthStoreManager and starts a loop that wakes once a minute. On each pass, a source is
 * fetched when the pass count is a multiple of its interval in minutes, over the window from its
 * stored time to now, and that stored time then moves forward. onDestroy stops the loop through a
 * shared volatile flag.
 */
package co.dalnorex.terra.samsung

import android.app.Service
import android.content.SharedPreferences
import android.content.Intent
import android.os.IBinder
import android.util.Log

import co.dalnorex.terra.PermissionsNotGranted

import com.google.android.libraries.healthdata.HealthDataService

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

class Scheduler : Service() {

    companion object {
        const val ON_SERVICE_KILLED = "co.dalnorex.shealth.SCHEDULER_KILLED"
        const val SERVICE_START = "co.dalnorex.shealth.SCHEDULER_START"
        /**
         * These keys hold each source's last fetched end time as epoch seconds.
         */
        const val LastUpdatedBody = "co.dalnorex.autotime.body"
        const val LastUpdatedDaily = "co.dalnorex.autotime.daily"
        const val LastUpdatedSleep = "co.dalnorex.autotime.sleep"
        const val LastUpdatedActivity = "co.dalnorex.autotime.activity"
        const val LastUpdatedNutrition = "co.dalnorex.autotime.nutrition"
        const val TAG = "SHealthScheduler"
    }

    // Set while the polling loop runs; cleared at destroy so the loop ends after its current pass.
    @Volatile private var running = false

    override fun onCreate() {
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    /**
     * This only clears the flag. The polling thread sees it at its next loop check, so a pass
     * already in progress, including its minute of sleep, still finishes.
     */
    override fun onDestroy() {
        running = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start command keeps the one loop already running.
        if (running) return START_STICKY
        running = true
        // The timers, the device id and the per-source timestamps all come from this one
        // preferences file, which the polling thread also reads and writes.
        val preferences = getSharedPreferences("co.dalnorex.terra.chunks", MODE_PRIVATE)
        var minutesPassed = 0

        val sHealthDataStore = HealthDataService.getClient(this)
        val storeManager = HealthStoreManager(sHealthDataStore)

        // Intervals are stored in milliseconds and turned into minutes below. The 8-hour default
        // is 28,800,000 ms, which gives 480, so the source runs on passes 0, 480 and 960. The
        // 20-minute activity default gives 20.
        val bodyTimer = preferences.getInt("co.dalnorex.body.timer", 60 * 60000 * 8 /*8 hrs*/)
        val sleepTimer = preferences.getInt("co.dalnorex.sleep.timer", 60 * 60000 * 8 /*8 hrs*/)
        val dailyTimer = preferences.getInt("co.dalnorex.daily.timer", 60 * 60000 * 8 /*8 hrs*/)
        val nutritionTimer = preferences.getInt("co.dalnorex.nutrition.timer", 60 * 60000 * 8 /*8 hrs*/)
        val activityTimer = preferences.getInt("co.dalnorex.activity.timer", 20 * 60000 /*20 mins*/)

        // The device id must be stored before the service starts; if the value is missing, !!
        // throws NullPointerException here.
        val devId = preferences.getString("co.dalnorex.dev.id",null)!!

        // All five fetchers share one store manager and device id. Within a pass they run in the
        // order body, sleep, daily, activity, nutrition.
        val body = Body(storeManager, devId, this)
        val daily = Daily(storeManager, devId, this)
        val sleep = Sleep(storeManager, devId, this)
        val nutrition = Nutrition(storeManager, devId, this)
        val activity = Activity(storeManager, devId, this)

        // Loops until onDestroy clears running.
        val pollingThread = Thread {
            while (running) {
                Log.d(TAG, "Scheduler Passed ${minutesPassed} minutes")

                // Pass 0 is a multiple of every interval, so every source is fetched on the first
                // pass.
                if (minutesPassed % (bodyTimer / 60000 ) == 0) {
                    try {
                        // With no stored time, the window starts at midnight UTC of today's local
                        // date, given as epoch seconds.
                        val lastUpdatedEpoch = preferences.getLong(LastUpdatedBody, LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).epochSecond)

                        val lastUpdated = Date.from(Instant.ofEpochSecond(lastUpdatedEpoch))
                        val currentTime = Date.from(Instant.now())
                        body.getBodyData(lastUpdated, currentTime)
                        // Written only after the fetch returns, as the end of the fetched window.
                        // After a permission failure, the next run asks again from the same start.
                        preferences.edit().putLong(LastUpdatedBody, currentTime.toInstant().epochSecond).apply()
                    } catch (exception: PermissionsNotGranted) {
                        // Only PermissionsNotGranted is caught here, so the sources after this one
                        // still run, and this source's stored time stays unchanged.
                        Log.e(TAG, "Permission not fully granted for this endpoint!")
                    }
                }

                if (minutesPassed % (sleepTimer / 60000 ) == 0) {
                    try {
                        val lastUpdatedEpoch = preferences.getLong(LastUpdatedSleep, LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).epochSecond)

                        val lastUpdated = Date.from(Instant.ofEpochSecond(lastUpdatedEpoch))
                        val currentTime = Date.from(Instant.now())
                        sleep.getSleepData(lastUpdated, currentTime)
                        preferences.edit().putLong(LastUpdatedSleep, currentTime.toInstant().epochSecond).apply()
                    } catch (exception: PermissionsNotGranted) {
                        Log.e(TAG, "Permission not fully granted for this endpoint!")
                    }
                }

                if (minutesPassed % (dailyTimer / 60000) == 0) {
                    try {
                        val lastUpdatedEpoch = preferences.getLong(LastUpdatedDaily, LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).epochSecond)

                        val lastUpdated = Date.from(Instant.ofEpochSecond(lastUpdatedEpoch))
                        val currentTime = Date.from(Instant.now())
                        daily.getDailyData(lastUpdated, currentTime)
                        preferences.edit().putLong(LastUpdatedDaily, currentTime.toInstant().epochSecond).apply()
                    } catch (exception: PermissionsNotGranted) {
                        Log.e(TAG, "Permission not fully granted for this endpoint!")
                    }
                }

                if (minutesPassed % (activityTimer / 60000) == 0) {
                    try {
                        val lastUpdatedEpoch = preferences.getLong(LastUpdatedActivity, LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).epochSecond)

                        val lastUpdated = Date.from(Instant.ofEpochSecond(lastUpdatedEpoch))
                        val currentTime = Date.from(Instant.now())
                        activity.getActivityData(lastUpdated, currentTime)
                        preferences.edit().putLong(LastUpdatedActivity, currentTime.toInstant().epochSecond).apply()
                    } catch (exception: PermissionsNotGranted) {
                        Log.e(TAG, "Permission not fully granted for this endpoint!")
                    }
                }

                if (minutesPassed % (nutritionTimer / 60000) == 0) {
                    try {
                        val lastUpdatedEpoch = preferences.getLong(LastUpdatedNutrition, LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).epochSecond)

                        val lastUpdated = Date.from(Instant.ofEpochSecond(lastUpdatedEpoch))
                        val currentTime = Date.from(Instant.now())
                        nutrition.getNutritionData(lastUpdated, currentTime)
                        preferences.edit().putLong(LastUpdatedNutrition, currentTime.toInstant().epochSecond).apply()
                    } catch (exception: PermissionsNotGranted) {
                        Log.e(TAG, "Permission not fully granted for this endpoint!")
                    }
                }

                // Each pass waits a full minute after its fetches. The counter therefore counts
                // passes, and a pass spans more than a minute of wall time when fetches are slow.
                Thread.sleep(60 * 1000L)
                minutesPassed++

                // Wrap around once a full day has passed
                if (minutesPassed == 60 * 24) {
                    // The counter resets to 1, not 0, so pass 0, which fetches every source,
                    // happens only once per service start.
                    minutesPassed = 1
                }
            }

        }
        pollingThread.start()

        // START_STICKY asks the system to restart the service after it is killed, which calls this
        // method again.
        return START_STICKY
    }


}
