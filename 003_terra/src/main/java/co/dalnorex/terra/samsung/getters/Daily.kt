/*
 * Reads Samsung Health step and heart rate data one day at a time between two instants, builds one
 * DailyData per day and serializes the collection to JSON with TerraManager.gson. getDaily runs
 * all reads inside a SamsungHealthStoreManager DataExecutorThread and awaits each request in turn.
 * It then hands the result to the completion callback: either the JSON itself or, when posting to
 * Terra, a random payload reference sent along with the JSON. The resolver is built from the
 * injected HealthDataStore when the object is constructed.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.average
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.samsung.ONE_DAY
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.timeZone

import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

class Daily (
    private val startTime: Instant,
    private val endTime: Instant,
    private val healthStore: HealthDataStore,
    private val samsungManager: SamsungHealthStoreManager,
) {

    /**
     * Returns daily data from shealth between startTime and endTime. If toWebhook is selected, will directly
     * send to Terra and return user with payloadID. Returns through the completion block.
     */
    fun getDaily(toWebhook: Boolean, triggeredByScheduler: Boolean, completion: (String) -> Unit) {
        // Truncating to DAYS gives the UTC midnight of each bound whatever its time of day, so
        // startTime at 15:00 and endTime at 09:00 both land on midnight. The loop's range is
        // closed at endInstant.
        val startInstant = startTime.truncatedTo(ChronoUnit.DAYS).epochSecond
        val endInstant = endTime.truncatedTo(ChronoUnit.DAYS).epochSecond

        SamsungHealthStoreManager.Companion.DataExecutorThread {
            val dailies = mutableSetOf<DailyData>()

            // loop through the samples one day at a time
            for (time in startInstant..endInstant step ONE_DAY) {
                // Each UTC midnight is shifted back by timeZone seconds to form the window used
                // for DailyData and the heart rate query. The step query keeps the unshifted time.
                val dayStartInstant = Instant.ofEpochSecond(time).minusSeconds(timeZone)
                val dayEndInstant = Instant.ofEpochSecond(time + ONE_DAY).minusSeconds(timeZone)

                // Both bounds are stored in epoch milliseconds, and the remaining fields are
                // filled in from the reads below.
                val dailyData = DailyData(
                    dayStartInstant.toEpochMilli(),
                    dayEndInstant.toEpochMilli(),
                )

                // day_time has to equal the UTC midnight of the day exactly. A row keyed to any
                // other instant is not matched.
                val stepReq = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.shealth.step_daily_trend")
                    .setFilter(
                        HealthDataResolver.Filter.and(
                            // daytime is supposed to be in UTC ms
                            HealthDataResolver.Filter.eq("day_time", time * 1000),
                            HealthDataResolver.Filter.eq("source_type", -2),
                        )
                    ).build()

                // Only heart_rate and start_time are requested, the two fields read back from each
                // row below. The local time range matches each row's start_time, together with its
                // time_offset, against the day window.
                val hrReq = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.heart_rate")
                    .setProperties(
                        arrayOf(
                            "heart_rate",
                            "start_time"
                        )
                    )
                    .setLocalTimeRange(
                        "start_time",
                        "time_offset",
                        dayStartInstant.toEpochMilli(),
                        dayEndInstant.toEpochMilli()
                    )
                    .build()

                // Get actual results
                val stepRead: HealthDataResolver.ReadResult? = SamsungHealthStoreManager.readIfPermissionGranted(
                    this.healthDataResolver,
                    stepReq,
                    "com.samsung.shealth.step_daily_trend",
                )?.await()
                // The two reads run one after another, and each await blocks this executor thread.
                // A null from readIfPermissionGranted skips the matching result block and leaves
                // those dailyData fields unset.
                val hrRead: HealthDataResolver.ReadResult? = SamsungHealthStoreManager.readIfPermissionGranted(
                    this.healthDataResolver,
                    hrReq,
                    "com.samsung.health.heart_rate"
                )?.await()

                // handle step results
                stepRead?.use {
                    for (data in it) {
                        // Each row overwrites steps, energy and distance, so if the filter matches
                        // more than one row, the last row read wins.
                        dailyData.steps = data.getInt("count").toLong()
                        // If calorie is missing, the exception also skips the distance read, but
                        // steps has already been set by then.
                        try {
                            dailyData.activeEnergyBurnt = data.getFloat("calorie").toDouble()
                            dailyData.distanceM = data.getFloat("distance").toDouble()
                        } catch (_: NoSuchElementException) {}
                    }
                }

                // handle HR results
                val hrSet = mutableSetOf<HRSampleS>()

                hrRead?.use {
                    for (data in it) {
                        // heart_rate is read as a float and truncated by toLong, so 72.9 bpm
                        // becomes 72.
                        hrSet.add(
                            HRSampleS(
                                data.getFloat("heart_rate").toLong(),
                                data.getLong("start_time")
                            )
                        )
                    }
                }

                val hrSamples = hrSet.toSet()
                dailyData.hr = hrSamples

                // calculate the average, max and min
                dailyData.avgHr = hrSamples.average { it.hr }?.toLong()
                // When the day has no samples, both lookups return null, so minHr and maxHr keep
                // their defaults.
                hrSamples.minByOrNull { it.hr }?.let { dailyData.minHr = it.hr }
                hrSamples.maxByOrNull { it.hr }?.let { dailyData.maxHr = it.hr }

                // dailies collects one entry per loop day and is serialized only after the loop
                // ends.
                dailies.add(dailyData)
            }

            // convert set of dailyData to JSON string
            val dailyDataString = TerraManager.gson.toJson(dailies)

            if (toWebhook) {
                // When toWebhook is set, the caller gets only this random reference, while the
                // JSON goes to postDataToTerra under the daily type along with the scheduler flag.
                val payloadRef = UUID.randomUUID().toString()
                samsungManager.postDataToTerra(dailyDataString, "daily", payloadRef, triggeredByScheduler)
                completion(payloadRef)
            } else {
                // Otherwise the JSON for all days is passed to completion, which is called from
                // inside the executor block.
                completion(dailyDataString)
            }
        }.start()

    }

    /**
     * Initialized during construction, so it already exists when getDaily's executor block uses it
     * on each loop iteration.
     */
    private val healthDataResolver = HealthDataResolver(healthStore, null)

    companion object{
        const val TAG = "SHealthDailyGetter"
    }
}
