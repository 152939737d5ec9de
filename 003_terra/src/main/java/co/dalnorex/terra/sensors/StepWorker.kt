/*
 * Counts steps from the device's cumulative step-counter sensor and reports the steps taken since
 * the last stored reading. doWork only registers this worker as the sensor listener and returns
 * success at once. onSensorChanged compares each new count with the count kept in private shared
 * preferences, then saves the new count and time. It passes any positive difference to
 * Terra.updateHandler and unregisters itself after the first report.
 */
package co.dalnorex.terra.sensors

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import co.dalnorex.terra.Terra
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.models.TerraData
import co.dalnorex.terra.models.Update
import java.time.Instant

class StepWorker(private val context: Context, private val params: WorkerParameters): CoroutineWorker(context, params), SensorEventListener {
    private val sensorManager = this.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val stepSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    private val prefs = this.context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)


    override suspend fun doWork(): Result {
        sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_FASTEST)
        return Result.success()
    }
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        val step = event.values.firstOrNull() ?: return
        val lastStep = prefs.getLong("co.dalnorex.last.steps.value", 0)
        // If no update time has been stored yet, the current time is used instead.
        val lastStepUpdate = Instant.ofEpochMilli(prefs.getLong("co.dalnorex.last.steps.update", Instant.now().toEpochMilli()))

        // A stored count of zero means there is no baseline yet; a count at or below the stored
        // one (for example after the counter restarts) only resets the baseline and reports
        // nothing.
        if (lastStep == 0L || step <= lastStep) {
            prefs.edit().putLong("co.dalnorex.last.steps.value", step.toLong()).apply()
            prefs.edit().putLong("co.dalnorex.last.steps.update", Instant.now().toEpochMilli()).apply()
            return
        }

        val diff = step - lastStep

        // Converts the event's nanoseconds since boot to wall-clock time: the estimated boot time
        // plus event milliseconds since boot.
        val timestampSinceBootInMilli = event.timestamp / 1000000
        val bootTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtimeNanos() / 1000000
        val correctTimestamp = Instant.ofEpochMilli(bootTimeMillis + timestampSinceBootInMilli)
        val data = generateSequence{TerraData(diff.toDouble(), correctTimestamp)}.take(1).toList()
        prefs.edit().putLong("co.dalnorex.last.steps.update", Instant.now().toEpochMilli()).apply()
        prefs.edit().putLong("co.dalnorex.last.steps.value", step.toLong()).apply()

        // The update spans from the previous stored update time to the event's timestamp.
        Terra.updateHandler?.invoke(
            DataTypes.STEPS,
            Update(
                lastStepUpdate,
                data
            )
        )

        sensorManager.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, acc: Int) {Log.d(TAG, "$acc")}

    companion object {
        const val TAG = "StepWorker"
    }

}
