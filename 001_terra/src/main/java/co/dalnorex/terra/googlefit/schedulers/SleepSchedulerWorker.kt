/*
 * Fetches sleep data for the current local day. This WorkManager coroutine worker reads the
 * developer and user ids from the app's private preferences, builds a Sleep getter, and calls it
 * on a separate thread. The window runs from local midnight to the current instant. Because
 * nothing is stored afterwards, every run in a day asks again for the whole day so far.
 */
package co.dalnorex.terra.googlefit.schedulers

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.googlefit.getters.Sleep
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

class SleepSchedulerWorker(private val context: Context, private val params: WorkerParameters) :
    CoroutineWorker(context, params) {
    companion object {
        const val TAG = "GoogleFitSchedulerSleep"
    }
    @SuppressLint("HardwareIds")
    private fun getUniqueId(): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
    }

    override suspend fun doWork(): Result  {
        val sharedPrefs = this.context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
        val devId = sharedPrefs.getString("co.dalnorex.dev.id", null)!!
        // If either id is missing, !! throws here, in doWork and outside the thread's try block.
        val userId = sharedPrefs.getString("co.dalnorex.co.gfit.userid",  null)!!
        val sleepGetter = Sleep(devId, userId, this.context)
        // The worker reports success once this thread starts, whatever the fetch later does; its
        // errors are logged there.
        Thread {
            try{
                // Each run refetches from the device's local midnight; no last-fetched time is kept
                // for sleep.
                val start: Date = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant())
                // Start is local midnight converted through the system zone: in UTC+2 at 10:00
                // local, start is 22:00 UTC on the previous day and end is 08:00 UTC.
                val end: Date = Date.from(Instant.now())
                sleepGetter.getSleepData(start, end)
            } catch (e: PermissionsNotGranted) {
                Log.e(TAG, "Permission not fully granted for this endpoint!")
            } catch (e: Exception) {
                Log.e(TAG, "Fetch failed", e)
            }
        }.start()
        return Result.success()
    }
}
