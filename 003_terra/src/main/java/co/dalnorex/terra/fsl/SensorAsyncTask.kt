package co.dalnorex.terra.fsl

import android.content.Context
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.NfcV
import android.os.Handler
import android.os.Looper
import android.util.Log
import co.dalnorex.terra.BASE_URL
import co.dalnorex.terra.DataPost
import co.dalnorex.terra.HTTPRequestClient
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.backend.models.GlucoseDataSample
import co.dalnorex.terra.backend.models.TerraDeviceData
import co.dalnorex.terra.backend.models.TerraGlucoseData
import co.dalnorex.terra.convertMillisecondsToDateTime
import co.dalnorex.terra.fsl.models.CalibratedData
import co.dalnorex.terra.fsl.models.CalibrationData
import co.dalnorex.terra.fsl.models.FSLDataStructure
import co.dalnorex.terra.fsl.models.FSLSensorDetails
import java.io.IOException
import java.time.Instant
import kotlin.concurrent.thread

/**
 * Tries at most 50 times and returns null if every attempt fails. A lost tag triggers a reconnect
 * before the next try.
 */
fun NfcV.transceiveUntilResponse(cmd: ByteArray): ByteArray? {
    var retries = 50
    var res: ByteArray? = null
    while (retries > 0) {
        try {
            res = this.transceive(cmd)
            break
        } catch (e: TagLostException) {
            // tag out of range, retry, no need to idle
            retries--
            this.tryConnect()
        } catch (e: IOException) {
            // tag out of range, retry, no need to idle
            retries--
        }
    }
    return res
}

/**
 * Gives up silently after 50 failed attempts.
 */
fun NfcV.tryConnect() {
    var retries = 50
    while (retries > 0) {
        try {
            this.connect()
            break
        } catch (e: IOException) {
            // tag out of range, retry, no need to idle
            retries--
        }
    }
}

private fun NfcV.readBlocks(
    manufacturerTag: Byte, startBlock: Int, blockCount: Int, requesting: Int = 3
): ByteArray {
    var remaining = blockCount
    var data = byteArrayOf()
    var cmd: ByteArray
    var requesting_ = requesting
    while (remaining > 0) {
        // Each block adds 8 bytes. With startBlock 3 and 24 bytes read, the next block is 6.
        val blockToRead = startBlock + data.size / 8
        cmd = if (requesting_ == 1) {
            byteArrayOf(
                0x02.toByte(),
                0xB0.toByte(),
                manufacturerTag,
                (blockToRead and 0xFF).toByte(),
                (blockToRead shr 8).toByte()
            )
        } else {
            byteArrayOf(
                0x02.toByte(),
                0xB3.toByte(),
                manufacturerTag,
                (blockToRead and 0xFF).toByte(),
                (blockToRead shr 8).toByte(),
                (requesting_ - 1).toByte()
            )
        }
        var res = this.transceiveUntilResponse(cmd)
        if (res == null) {
            // A failed read becomes zeros of the expected length (status byte plus 8 per block),
            // so later block offsets stay aligned.
            res = ByteArray(requesting_ * 8 + 1)
        }
        data += res.slice(1 until res.size)
        remaining -= requesting_
        // Shrinks the final request. With blockCount 7 and requesting 3, the requests are 3, 3,
        // then 1.
        if (remaining != 0 && remaining < requesting_) {
            requesting_ = remaining
        }
    }
    return data
}

/**
 * Reads one sensor off the main thread: its memory over NfcV, decoded into an FSLDataStructure,
 * calibrated by the API from the raw bytes, posted to the API as a reading, and handed to the
 * completion on the main thread as FSLSensorDetails (FSLSensorDetails.errorReading() when the
 * sensor could not be read or calibrated). Marks TerraManager.sensorScanning while it runs; the
 * caller clears it.
 *
 * The memory is 43 blocks of 8 bytes in three sections, each starting with a CRC16 of the rest:
 * the header (bytes 0-23, sensor state at 4), the body (24-319: trend index at 26, history index
 * at 27, 16 one-minute trend records from 28, 32 fifteen-minute history records from 124, sensor
 * age in minutes at 316) and the footer (320-343). Each record is 6 bytes; its first 13 bits
 * (little endian) are the raw glucose value. An index names the next record to be written.
 */
class SensorAsyncTask(private val devId: String, private val context: Context) {

    fun readData(tag: Tag, completion: (FSLSensorDetails) -> Unit) {
        TerraManager.sensorScanning.set(true)
        val complete: (FSLSensorDetails) -> Unit = { details ->
            Handler(Looper.getMainLooper()).post { completion(details) }
        }
        thread {
            val (memory, patchInfo) = try {
                readMemory(tag)
            } catch (e: Exception) {
                Log.e(TAG, "Sensor read failed: $e")
                Pair(null, null)
            }
            val reading = memory?.let { decode(it, tag.id, patchInfo) }
            if (memory == null || reading == null) {
                complete(FSLSensorDetails.errorReading())
                return@thread
            }
            HTTPRequestClient.Builder()
                .setUrl("$BASE_URL/freestylelibre/calibrate")
                .method("POST")
                .setHeaders(hashMapOf("dev-id" to devId))
                .withOutput(CalibrationData(memory.joinToString("") { "%02X".format(it) }, reading.serial))
                .withInput(CalibratedData::class.java)
                .build()
                .getResponseFromRequest { result ->
                    val details = try {
                        sensorDetails(reading, result as CalibratedData)
                    } catch (e: Exception) {
                        Log.e(TAG, "Calibration failed: $e")
                        FSLSensorDetails.errorReading()
                    }
                    if (details.status != "error") {
                        try {
                            DataPost(devId, context).post(TerraManager.gson.toJson(details), dataType = "fslSDK")
                        } catch (e: IOException) {
                            Log.e(TAG, "Posting the reading failed: ${e.message}")
                        }
                    }
                    complete(details)
                }
        }
    }

    /** The sensor's memory and its answer to the patch info command (null: none). */
    private fun readMemory(tag: Tag): Pair<ByteArray?, ByteArray?> {
        val nfcV = NfcV.get(tag) ?: throw IOException("Not an NfcV tag")
        nfcV.tryConnect()
        try {
            val patchInfo = nfcV.transceiveUntilResponse(byteArrayOf(0x02, 0xA1.toByte(), MANUFACTURER))
            return Pair(nfcV.readBlocks(MANUFACTURER, 0, MEMORY_BLOCKS), patchInfo)
        } finally {
            nfcV.close()
        }
    }

    /**
     * The sensor's state, serial, trend and history (newest first, raw values); null when a
     * section's CRC does not match, as after a failed read.
     */
    private fun decode(memory: ByteArray, uid: ByteArray, patchInfo: ByteArray?): FSLDataStructure? {
        if (memory.size < MEMORY_BLOCKS * 8 ||
            !crcMatches(memory, 0, 24) || !crcMatches(memory, 24, 296) || !crcMatches(memory, 320, 24)
        ) return null
        val trendIndex = memory[26].toInt() and 0xFF
        val historyIndex = memory[27].toInt() and 0xFF
        val trend = (1..16).map { rawGlucose(memory, 28 + ((trendIndex - it + 32) % 16) * 6) }
        val history = (1..32).map { rawGlucose(memory, 124 + ((historyIndex - it + 64) % 32) * 6) }
        val age = ((memory[316].toLong() and 0xFF) or ((memory[317].toLong() and 0xFF) shl 8))
        val now = Instant.now().epochSecond
        return FSLDataStructure(
            history = history,
            trend = trend,
            age = age,
            type = sensorType(patchInfo),
            currentTimestamp = now,
            // History records are written each 15 minutes of the sensor's age.
            timestampOfMostRecentHistoryValue = now - (age % 15) * 60,
            serial = serialNumber(uid),
            state = STATES[memory[4].toInt() and 0xFF] ?: "UNKNOWN"
        )
    }

    private fun sensorDetails(reading: FSLDataStructure, calibrated: CalibratedData): FSLSensorDetails {
        // Slots the sensor has not written yet (raw 0) give no sample.
        val detailed = reading.trend.indices.filter { reading.trend[it] != 0 }.map {
            GlucoseDataSample(timestamp(reading.currentTimestamp - it * 60L), calibrated.trend[it])
        }
        val samples = reading.history.indices.filter { reading.history[it] != 0 }.map {
            GlucoseDataSample(timestamp(reading.timestampOfMostRecentHistoryValue - it * 900L), calibrated.data[it])
        }
        return FSLSensorDetails(
            reading.state,
            "success",
            reading.serial,
            TerraGlucoseData(blood_glucose_samples = samples.toSet(), detailed_blood_glucose_samples = detailed.toSet()),
            TerraDeviceData(
                manufacturer = "Abbott",
                serial_number = reading.serial,
                name = reading.type,
                activation_timestamp = calibrated.activationTimestamp
            )
        )
    }

    private fun timestamp(epochSecond: Long) = convertMillisecondsToDateTime(epochSecond * 1000)

    private fun rawGlucose(memory: ByteArray, offset: Int) =
        (memory[offset].toInt() and 0xFF) or ((memory[offset + 1].toInt() and 0x1F) shl 8)

    /**
     * CRC-16/CCITT (0x1021, from 0xFFFF) of a section's bytes after its first two, bit-reversed,
     * against the little-endian value in those two.
     */
    private fun crcMatches(memory: ByteArray, start: Int, size: Int): Boolean {
        var crc = 0xFFFF
        for (i in start + 2 until start + size) {
            crc = crc xor ((memory[i].toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        val stored = (memory[start].toInt() and 0xFF) or ((memory[start + 1].toInt() and 0xFF) shl 8)
        return Integer.reverse(crc) ushr 16 == stored
    }

    /**
     * The printed serial: "0" and ten 5-bit characters from the UID's six bytes after E0 07
     * (Android gives the UID least significant byte first).
     */
    private fun serialNumber(uid: ByteArray): String {
        var bits = 0L
        for (i in 5 downTo 0) bits = (bits shl 8) or (uid[i].toLong() and 0xFF)
        bits = bits shl 2
        return "0" + (9 downTo 0).map { SERIAL_CHARACTERS[((bits shr (it * 5)) and 0x1F).toInt()] }.joinToString("")
    }

    /** The sensor generation from the patch info's first byte; sensors that do not answer are the first. */
    private fun sensorType(patchInfo: ByteArray?): String {
        if (patchInfo == null || patchInfo.size < 2 || patchInfo[0].toInt() != 0) return "LIBRE_1"
        return when (patchInfo[1].toInt() and 0xFF) {
            0xDF, 0xA2 -> "LIBRE_1"
            0xE5, 0xE6 -> "LIBRE_US_14_DAY"
            0x70 -> "LIBRE_PRO_H"
            0x9D, 0xC5 -> "LIBRE_2"
            0x76 -> "LIBRE_2_US"
            else -> "UNKNOWN"
        }
    }

    companion object {
        private const val TAG = "SensorAsyncTask"
        /** The IC manufacturer code the custom read commands carry. */
        private const val MANUFACTURER: Byte = 0x07
        private const val MEMORY_BLOCKS = 43
        private const val SERIAL_CHARACTERS = "0123456789ACDEFGHJKLMNPQRTUVWXYZ"
        private val STATES = mapOf(
            1 to "NOT_ACTIVATED", 2 to "WARMING_UP", 3 to "ACTIVE",
            4 to "EXPIRED", 5 to "SHUTDOWN", 6 to "FAILURE"
        )
    }
}
