/*
 * Checks under Robolectric that once Terra.instance hands back a manager for a registered
 * developer, a listener is put on a shadow step-counter sensor. That listener should turn two
 * cumulative readings into one STEPS update holding their difference, then unregister. Updates
 * reach the test through the global Terra.updateHandler, which the @After method resets.
 */
package co.dalnorex.terra.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import co.dalnorex.terra.ApiRule
import co.dalnorex.terra.Terra
import co.dalnorex.terra.awaitCallback
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.models.Update
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StepWorkerTest {
    @get:Rule
    val api = ApiRule()

    @After
    fun noHandler() {
        // Clearing the shared handler stops later tests from feeding this test's queue.
        Terra.updateHandler = null
    }

    @Test
    fun theManagerStartsTheWorkerWhichSendsTheStepsSinceTheLastReading() {
        val sensors = shadowOf(api.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        val updates = LinkedBlockingQueue<Pair<DataTypes, Update>>()
        Terra.updateHandler = { type, update -> updates.add(type to update) }
        api.server.registerDeveloper("dev-1", "key-1", "1", listOf())

        awaitCallback<Any?> { done -> Terra.instance("dev-1", null, api.context) { manager, _ -> done(manager) } }
        val deadline = System.currentTimeMillis() + 10_000
        // The listener may be registered after the callback fires, so the test waits up to 10 s
        // for one. Without a listener the readings reach nobody, and the poll below returns null.
        while (sensors.listeners.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        fun reading(steps: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(steps))
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
        )

        reading(1200f)
        // The first reading only sets the baseline, so no update is queued yet.
        assertNull(updates.poll())
        reading(1250f)

        // The poll waits up to 1 s, and a null result fails at the !!.
        val (type, update) = updates.poll(1, TimeUnit.SECONDS)!!
        assertEquals(DataTypes.STEPS, type)
        // 1250 - 1200 = 50 steps since the last reading.
        assertEquals(50.0, update.samples.single().value, 0.0)
        // Once it has reported, the listener is unregistered.
        assertTrue(sensors.listeners.isEmpty())
    }
}
