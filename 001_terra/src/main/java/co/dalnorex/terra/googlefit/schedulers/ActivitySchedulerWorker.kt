/*
 * Schedules nothing itself: this WorkManager coroutine worker reads the developer and user ids
 * from the app's private preferences, builds an Activity getter, and asks it for activity data on
 * a separate thread. The window runs from an epoch-second time stored under LastUpdatedActivity up
 * to now. The worker writes that time back only after a successful fetch, so each success moves
 * the next run's start forward.
 */
package co.dalnorex.terra.googlefit.schedulers

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.googlefit.getters.Activity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

class ActivitySchedulerWorker(private val context: Context, private val params: WorkerParameters) :
    CoroutineWorker(context, params) {
    companion object {
        /**
         * Preference key holding the epoch second of the last successful activity fetch; doWork
         * reads it as the window start.
         */
        const val LastUpdatedActivity = "co.dalnorex.autotime.gfit.activity"
        const val TAG = "GoogleFitSchedulerActivity"
    }

    @SuppressLint("HardwareIds")
    private fun getUniqueId(): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
    }
    override suspend fun doWork(): Result  {
        val sharedPrefs = this.context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
        // A missing id makes !! throw here, in doWork itself and outside the thread's try, so no
        // fetch starts.
        val devId = sharedPrefs.getString("co.dalnorex.dev.id", null)!!
        val userId = sharedPrefs.getString("co.dalnorex.co.gfit.userid",  null)!!
        val activityGetter = Activity(devId, userId, this.context)
        // The fetch runs on its own thread, so success is returned without waiting for it to
        // finish; its errors are logged there.
        Thread {
            try{
                // With no stored value, the window starts at the device's local midnight.
                val lastUpdated = sharedPrefs.getLong(LastUpdatedActivity, LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().epochSecond)
                val start: Date = Date.from(Instant.ofEpochSecond(lastUpdated))
                val end: Date = Date.from(Instant.now())
                // Only the callback's success flag is used. The saved time is when the callback
                // runs, not end; for example, saving 1700000000 makes the next run start at that
                // epoch second.
                activityGetter.getActivityData(start, end) { success, _ ->
                    // Remember when activity data was last fetched
                    if (success) sharedPrefs
                        .edit()
                        .putLong(LastUpdatedActivity, Instant.now().epochSecond)
                        .apply()
                }
            } catch (e: PermissionsNotGranted) {
                Log.e(TAG, "Permission not fully granted for this endpoint!")
            } catch (e: Exception) {
                Log.e(TAG, "Fetch failed", e)
            }
        }.start()
        return Result.success()
    }
}
