package co.dalnorex.terra.googlefit.schedulers

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.googlefit.getters.Daily
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date

class DailySchedulerWorker(private val context: Context, private val params: WorkerParameters) :
    CoroutineWorker(context, params) {
    companion object {
        const val TAG = "GoogleFitSchedulerDaily"
    }
    @SuppressLint("HardwareIds")
    private fun getUniqueId(): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
    }

    override suspend fun doWork(): Result  {
        val sharedPrefs = this.context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
        // Throws NullPointerException if either ID is not yet stored in prefs.
        val devId = sharedPrefs.getString("co.dalnorex.dev.id", null)!!
        val userId = sharedPrefs.getString("co.dalnorex.co.gfit.userid",  null)!!
        val dailyGetter = Daily(devId, userId, this.context)
        // Success is returned as soon as this thread starts; fetch errors are only logged there.
        Thread {
            try{
                // Both ends are the device's local clock read as UTC, which the getter shifts back
                // by the UTC offset, so every run covers the local day so far.
                val start: Date = Date.from(LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC))
                val end: Date = Date.from(LocalDateTime.now().toInstant(ZoneOffset.UTC))
                dailyGetter.getDailyData(start, end)
            } catch (e: PermissionsNotGranted) {
                Log.e(TAG, "Permission not fully granted for this endpoint!")
            } catch (e: Exception) {
                Log.e(TAG, "Fetch failed", e)
            }
        }.start()
        return Result.success()
    }
}
