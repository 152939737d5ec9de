/*
 * Runs an Android service whose background thread wakes once a minute and fetches body, sleep,
 * daily and activity data through four getters, each on its own minute interval. The intervals and
 * the device and user ids come from shared preferences, and each fetch that completes writes its
 * epoch-second timestamp back to the same preferences. Each start command interrupts the previous
 * polling thread and starts a new one. Destroying the service interrupts the current thread and
 * clears the shared instance.
 */
package co.dalnorex.terra.googlefit

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.googlefit.getters.Activity
import co.dalnorex.terra.googlefit.getters.Body
import co.dalnorex.terra.googlefit.getters.Daily
import co.dalnorex.terra.googlefit.getters.Sleep
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date

class Scheduler:Service()  {
    companion object{
        const val ON_SERVICE_KILLED = "co.dalnorex.gfit.SCHEDULER_KILLED"
        const val SERVICE_START = "co.dalnorex.gfit.SCHEDULER_START"
        const val LastUpdatedBody = "co.dalnorex.autotime.gfit.body"
        const val LastUpdatedDaily = "co.dalnorex.autotime.gfit.daily"
        const val LastUpdatedSleep = "co.dalnorex.autotime.gfit.sleep"
        const val LastUpdatedActivity = "co.dalnorex.autotime.gfit.activity"

        /**
         * Set from inside the polling loop, so it stays null until the thread's first pass and is
         * cleared again in onDestroy.
         */
        var instance: Scheduler? = null

        const val TAG = "GFitScheduler"

        /**
         * Reports true once a polling thread has run its first pass, until the service is
         * destroyed.
         */
        fun isInstanceRunning(): Boolean {
            return instance != null
        }
    }



    // The polling thread of the latest start; it ends when interrupted.
    private var poller: Thread? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {

    }

    override fun onDestroy() {
        poller?.interrupt()
        instance=null
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val preferences = getSharedPreferences("co.dalnorex.terra.prefs",MODE_PRIVATE)

        // Minutes counted by the loop, starting at 0, so every endpoint fetches on the first pass.
        var timePassed = 0

        // Timer values are in milliseconds
        val bodyFreq = preferences.getInt("co.dalnorex.body.timer",28800000)
        val sleepFreq = preferences.getInt("co.dalnorex.sleep.timer",28800000)
        val dailyFreq = preferences.getInt("co.dalnorex.daily.timer",28800000)
        val activityFreq = preferences.getInt("co.dalnorex.activity.timer",1200000)
        // Both ids must be stored before the service starts, or the !! throws and the start fails.
        val devid : String = preferences.getString("co.dalnorex.dev.id",null)!!
        val userid : String = preferences.getString("co.dalnorex.co.gfit.userid",null)!!

        val body: Body = Body(devid,userid,this)
        val daily: Daily = Daily(devid,userid,this)
        val sleep: Sleep = Sleep(devid,userid,this)
        val activity: Activity = Activity(devid,userid,this)


        // A new start replaces the polling thread of the previous one.
        poller?.interrupt()
        poller = Thread{
            while(true){
                instance = this
                Log.d(TAG,"Scheduler Passed $timePassed minutes")
                //Body
                if(timePassed % (bodyFreq/(1000*60)) == 0){
                    try{
                        // Both ends are the local clock read as UTC; the getter shifts them back
                        // by the UTC offset.
                        val start = Date.from(LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC))
                        val end = Date.from(LocalDateTime.now().toInstant(ZoneOffset.UTC))
                        body.getBodyData(start,end)
                        preferences.edit().putLong(LastUpdatedBody,Instant.now().epochSecond).apply()
                    }
                    catch(e:PermissionsNotGranted){
                        Log.e(TAG,"Permission not fully granted for this endpoint!")
                    }
                    catch(e:Exception){
                        Log.e(TAG,"Fetch failed",e)
                    }
                }

                //Sleep
                if(timePassed % (sleepFreq/(1000*60)) == 0){
                    try{
                        // Sleep uses real local midnight and the current instant, without the UTC
                        // shift the body and daily fetches apply.
                        val start = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant())
                        val end = Date.from(Instant.now())
                    sleep.getSleepData(start,end)
                    preferences.edit().putLong(LastUpdatedSleep,Instant.now().epochSecond).apply()
                    }
                    catch(e:PermissionsNotGranted){
                        Log.e(TAG,"Permission not fully granted for this endpoint!")
                    }
                    catch(e:Exception){
                        Log.e(TAG,"Fetch failed",e)
                    }
                }

                //Daily
                if(timePassed % (dailyFreq/(1000*60)) == 0){
                    // Built the same way as the body range, local clock values read as UTC.
                    try{
                        val start = Date.from(LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC))
                        val end = Date.from(LocalDateTime.now().toInstant(ZoneOffset.UTC))
                        daily.getDailyData(start,end)
                        preferences.edit().putLong(LastUpdatedDaily,Instant.now().epochSecond).apply()
                    }
                    catch(e:PermissionsNotGranted){
                        Log.e(TAG,"Permission not fully granted for this endpoint!")
                    }
                    catch(e:Exception){
                        Log.e(TAG,"Fetch failed",e)
                    }
                }

                //Activity
                if(timePassed % (activityFreq/(1000*60)) == 0){
                    try{
                        // Unlike the other fetches, activity resumes from its last stored epoch
                        // second, stored once a read succeeds. It falls back to local midnight of
                        // today only when nothing is stored yet.
                        val lastStoredTime = preferences.getLong(LastUpdatedActivity,LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().epochSecond)
                        val start = Date.from(Instant.ofEpochSecond(lastStoredTime))
                        val end = Date.from(Instant.now())
                        // The callback, not the return, decides success; only a successful read
                        // advances the stored start, so a failed window is retried from the same
                        // point 20 minutes later by default.
                        activity.getActivityData(start,end) { success, _ ->
                            if (success) preferences.edit().putLong(LastUpdatedActivity,Instant.now().epochSecond).apply()
                        }
                    }
                    catch(e:PermissionsNotGranted){
                        Log.e(TAG,"Permission not fully granted for this endpoint!")
                    }
                    catch(e:Exception){
                        Log.e(TAG,"Fetch failed",e)
                    }
                }
                // An interrupt from onDestroy or a newer start, arriving during this wait, ends
                // the loop.
                try{ Thread.sleep(60*1000L) } catch(e:InterruptedException){ break }
                timePassed += 1
                // After 1440 minutes, a full day, the counter restarts at 1, not 0.
                if(timePassed == 60*24){
                    timePassed = 1
                }
            }
        }.apply { start() }
        // Asks Android to recreate the service after it is killed; the recreated start rereads
        // preferences and starts a fresh thread.
        return START_STICKY
    }


}
