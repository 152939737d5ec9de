package co.dalnorex.terra.googlefit.schedulers

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.googlefit.getters.Body
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date

class BodySchedulerWorker(private val context: Context, private val params: WorkerParameters) :
    CoroutineWorker(context, params) {
    companion object {
        const val TAG = "GoogleFitSchedulerBody"
    }
    @SuppressLint("HardwareIds")
    private fun getUniqueId(): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
    }

    override suspend fun doWork(): Result  {
        val sharedPrefs = this.context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
        // A missing developer or user ID throws NullPointerException before the thread starts.
        val devId = sharedPrefs.getString("co.dalnorex.dev.id", null)!!
        val userId = sharedPrefs.getString("co.dalnorex.co.gfit.userid",  null)!!
        val bodyGetter = Body(devId, userId, this.context)
        // Errors are caught and logged on this thread, and the result below never reflects its
        // outcome.
        Thread {
            try{
                // Both ends are the device's local clock read as UTC, which the getter shifts back
                // by the UTC offset, so each run refetches the local day up to now.
                val start: Date = Date.from(LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC))
                val end: Date = Date.from(LocalDateTime.now().toInstant(ZoneOffset.UTC))
                bodyGetter.getBodyData(start, end)
            } catch (e: PermissionsNotGranted) {
                Log.e(TAG, "Permission not fully granted for this endpoint!")
            } catch (e: Exception) {
                Log.e(TAG, "Fetch failed", e)
            }
        }.start()
        return Result.success()
    }
}
