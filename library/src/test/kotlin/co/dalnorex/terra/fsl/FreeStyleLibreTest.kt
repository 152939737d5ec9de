/*
 * Drives FreeStyle Libre reading end to end on a Robolectric phone with NFC. The app first calls
 * Terra.instance and then initConnection, which registers a user and stores the enable flag and
 * the optional start intent in preferences. FSLSensor, an activity, then reads a stubbed SensorTag
 * and hands the decoded FSLSensorDetails, or null, to the consumer collected in results. It pushes
 * a successful reading to the API and finishes. TerraManager.sensorScanning is a shared flag that
 * blocks a second scan while one runs and is cleared after each scan.
 */
package co.dalnorex.terra.fsl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import co.dalnorex.terra.ApiRule
import co.dalnorex.terra.R
import co.dalnorex.terra.Terra
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.awaitCallback
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.fsl.models.FSLSensorDetails
import com.google.gson.JsonParser
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import stubs.nfc.SensorTag

@RunWith(RobolectricTestRunner::class)
class FreeStyleLibreTest {
    @get:Rule
    val api = ApiRule()

    /**
     * A getter, so each use reads the preferences again after the library has written them.
     */
    private val prefs get() = api.context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
    private val results = mutableListOf<FSLSensorDetails?>()

    @Before
    fun phoneWithNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(api.context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // sensorScanning is static and outlives a test, so it is cleared first; a flag left set
        // would make FSLSensor refuse to scan.
        TerraManager.sensorScanning.set(false)
        // The consumer is static too and is replaced for each test so it feeds this instance's
        // results.
        FSLSensor.setDataConsumer { results.add(it) }
    }

    /** The app's first step: Terra.instance, which stores the dev id. */
    private fun start(): TerraManager {
        // Scopes 1001 give ACTIVITY and SLEEP, as TerraStartTest asserts; no intervals are needed.
        api.server.registerDeveloper("dev-1", "key-1", "1001", listOf())
        return awaitCallback<TerraManager?> { done -> Terra.instance("dev-1", null, api.context) { m, _ -> done(m) } }!!
    }

    /** Then initConnection(FREESTYLE_LIBRE) with a token. */
    private fun connect(startIntent: String? = null): Pair<Boolean, TerraError?> {
        val manager = start()
        val token = api.server.issueToken("dev-1")
        return awaitCallback { done ->
            manager.initConnection(Connections.FREESTYLE_LIBRE, token, api.context, startIntent = startIntent) { ok, e -> done(ok to e) }
        }
    }

    @Test
    fun connectingRegistersTheUserAndEnablesTheScreen() {
        val (ok, error) = connect(startIntent = "com.example.MainActivity")

        assertTrue(ok)
        assertNull(error)
        val user = api.server.users.single { it.resource == "FREESTYLELIBRESDK" }
        assertTrue(TerraManager.users.any { it.user_id == user.userId && it.resource == "FREESTYLELIBRESDK" })
        assertTrue(prefs.getBoolean("co.dalnorex.terra.fslsdk", false))
        assertEquals("com.example.MainActivity", prefs.getString("co.dalnorex.terra.fslsdkscan", null))
        assertEquals("dev-1", prefs.getString("co.dalnorex.dev.id", null))
    }

    @Test
    fun scanDecodesTheSensorForTheConsumerAndPostsTheReading() {
        connect()
        // Trend slot j holds 100 + 10j mg/dL (raw 8.5 per mg/dL), the newest in slot 4; history
        // slots 0..6 hold 50 + 10j, the newest in slot 6, the rest not written yet.
        val memory = sensorMemory(state = 3, age = 100, trendIndex = 5, trend = { 85 * (10 + it) },
            historyIndex = 7, history = { if (it < 7) 85 * (5 + it) else 0 })
        val sensor = SensorTag(UID, memory, patchInfo = byteArrayOf(0xDF.toByte(), 0, 4, 8, 0, 0))
        // Launched with a plain intent, the screen waits for a tag, which dispatchTagDiscovered
        // then delivers as the NFC adapter would.
        val activity = Robolectric.buildActivity(FSLSensor::class.java, Intent(api.context, FSLSensor::class.java)).setup().get()

        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(sensor.tag())
        awaitMain { results.isNotEmpty() }

        val details = results.single()!!
        assertEquals("success", details.status)
        assertEquals("ACTIVE", details.sensor_state)
        assertEquals("0DTAM8DT224", details.serial_number)
        assertEquals("LIBRE_1", details.device_data.name)
        val activation = Instant.parse(details.device_data.activation_timestamp)
        // Age is 100 minutes, so activation lies about 100 minutes before now; the 99 to 101 range
        // absorbs rounding and run time.
        assertTrue(Duration.between(activation, Instant.now()).toMinutes() in 99L..101L)
        val trend = details.data.detailed_blood_glucose_samples!!.sortedByDescending { time(it.timestamp) }
        // Newest first, trend slots 4 down to 0 and then 15 down to 5 give 140 to 100 and then 250
        // to 150, one minute apart.
        assertEquals(listOf(140, 130, 120, 110, 100, 250, 240, 230, 220, 210, 200, 190, 180, 170, 160, 150).map { it.toDouble() },
            trend.map { it.glucoseValue })
        assertEquals(setOf(60L), trend.zipWithNext { a, b -> time(a.timestamp) - time(b.timestamp) }.toSet())
        val history = details.data.blood_glucose_samples!!.sortedByDescending { time(it.timestamp) }
        // Only history slots 0 to 6 were written; the zero slots are absent, leaving seven values
        // from 110 down to 50 at 900 s steps.
        assertEquals(listOf(110.0, 100.0, 90.0, 80.0, 70.0, 60.0, 50.0), history.map { it.glucoseValue })
        assertEquals(setOf(900L), history.zipWithNext { a, b -> time(a.timestamp) - time(b.timestamp) }.toSet())
        // Age 100 min: the newest history record was written at minute 90, 10 minutes ago.
        assertEquals(600L, time(trend.first().timestamp) - time(history.first().timestamp))
        assertEquals(175.0, details.last_reading!!, 1e-9)

        val push = api.server.pushes("freestylelibre/push").single()
        assertEquals("${ApiRule.DEVICE_ID}sfsl", push.userParam)
        assertEquals("dev-1", push.devId)
        assertEquals("0DTAM8DT224", JsonParser.parseString(push.body).asJsonObject["serial_number"].asString)
        // A successful scan finishes the screen and clears sensorScanning for the next one.
        assertTrue(activity.isFinishing)
        assertFalse(TerraManager.sensorScanning.get())
    }

    @Test
    fun failedReadOfATagThatStartedTheScreenGivesAnErrorAndReturnsToTheApp() {
        connect(startIntent = Activity::class.java.name)
        // Every slot holds 850 (100 mg/dL) and both indices are 0; inRange = false makes the read
        // fail.
        val sensor = SensorTag(UID, sensorMemory(3, 100, 0, { 850 }, 0, { 850 })).apply { inRange = false }

        // Here the tag intent itself launches the screen, so after the failure the stored
        // startIntent activity is started.
        val activity = Robolectric.buildActivity(FSLSensor::class.java, tagIntent(sensor)).setup().get()
        awaitMain { results.isNotEmpty() }

        val details = results.single()!!
        assertEquals("error", details.status)
        assertEquals("UNKNOWN", details.sensor_state)
        assertEquals(Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertFalse(TerraManager.sensorScanning.get())
        assertTrue(api.server.pushes("freestylelibre/push").isEmpty())
    }

    @Test
    fun dismissHandsNullAndNoSecondScanStartsWhileOneRuns() {
        connect()
        val activity = Robolectric.buildActivity(FSLSensor::class.java, Intent(api.context, FSLSensor::class.java)).setup().get()

        // Dismiss hands null to the consumer and finishes without any scan.
        activity.findViewById<View>(R.id.dismiss_fsl)!!.performClick()

        assertEquals(listOf<FSLSensorDetails?>(null), results)
        assertTrue(activity.isFinishing)

        // Simulates a scan already running: the new screen finishes at once and sends the tag no
        // command.
        TerraManager.sensorScanning.set(true)
        val sensor = SensorTag(UID, sensorMemory(3, 100, 0, { 850 }, 0, { 850 }))
        val busy = Robolectric.buildActivity(FSLSensor::class.java, tagIntent(sensor)).setup().get()
        assertTrue(busy.isFinishing)
        assertTrue(sensor.received.isEmpty())
    }

    @Test
    fun withFreeStyleLibreOffATagIsNeitherReadNorPosted() {
        // Only instance runs, not initConnection, so the FreeStyle Libre flag in preferences is
        // never set.
        start()
        val sensor = SensorTag(UID, sensorMemory(3, 100, 0, { 850 }, 0, { 850 }))

        val activity = Robolectric.buildActivity(FSLSensor::class.java, tagIntent(sensor)).setup().get()

        assertEquals(listOf<FSLSensorDetails?>(null), results)
        assertTrue(activity.isFinishing)
        // No scan was started, so the tag got no command and nothing can be posted.
        assertFalse(TerraManager.sensorScanning.get())
        assertTrue(sensor.received.isEmpty())
        assertTrue(api.server.pushes("freestylelibre/push").isEmpty())
    }

    private fun tagIntent(sensor: SensorTag) =
        Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, sensor.tag())

    /**
     * Comparing epoch seconds makes the gap assertions independent of the offset written in each
     * timestamp.
     */
    private fun time(timestamp: String?) = OffsetDateTime.parse(timestamp).toEpochSecond()

    /** Runs the main looper until done() holds (10 s at most): the scan answers on the main thread. */
    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "nothing came within 10 s" }
            // Sleeping between idles gives the background read time; check throws after 10 s, so a
            // lost answer fails instead of hanging.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * A sensor's 344 bytes: the state in the header; in the body the ring indices, 16 trend and 32
     * history records of 6 bytes (raw value in the low 13 bits of the first two, the rest other
     * readings) and the age in minutes; each section led by its CRC.
     */
    private fun sensorMemory(state: Int, age: Int, trendIndex: Int, trend: (Int) -> Int, historyIndex: Int, history: (Int) -> Int): ByteArray {
        val m = ByteArray(344)
        // Offsets: state at 4, trend index at 26, history index at 27, trend records at 28 to 123,
        // history records at 124 to 315, and age at 316 with the low byte first.
        m[4] = state.toByte()
        m[26] = trendIndex.toByte()
        m[27] = historyIndex.toByte()
        fun record(at: Int, raw: Int) {
            // The low byte comes first; the second byte carries bits 8 and up with the top three
            // bits set by 0xE0, so only the low 13 bits hold the reading. For 850 = 0x352 the
            // bytes are 0x52 and 0xE3.
            m[at] = raw.toByte()
            m[at + 1] = ((raw shr 8) or 0xE0).toByte()
            for (k in 2..5) m[at + k] = (0x40 + k).toByte()
        }
        for (j in 0 until 16) record(28 + j * 6, trend(j))
        for (j in 0 until 32) record(124 + j * 6, history(j))
        m[316] = age.toByte()
        m[317] = (age shr 8).toByte()
        // Header (24 bytes), body (296) and footer (24) each start with a 2-byte CRC over their
        // remaining bytes, so this runs after every other byte is written.
        for ((start, size) in listOf(0 to 24, 24 to 296, 320 to 24)) {
            var crc = 0xFFFF
            for (i in start + 2 until start + size) {
                crc = crc xor ((m[i].toInt() and 0xFF) shl 8)
                // The CRC starts at 0xFFFF and shifts MSB first with polynomial 0x1021; masking
                // after each byte drops bits shifted past 16.
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
                crc = crc and 0xFFFF
            }
            // Integer.reverse mirrors all 32 bits, so ushr 16 leaves the 16-bit CRC bit-reversed,
            // and it is stored low byte first.
            crc = Integer.reverse(crc) ushr 16
            m[start] = crc.toByte()
            m[start + 1] = (crc shr 8).toByte()
        }
        return m
    }

    companion object {
        /** The UID as Android gives it, least significant byte first. */
        val UID = byteArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x07, 0xE0.toByte())
    }
}
