/*
 * Reads day-by-day steps, exercise and heart-rate data from the Samsung Health store over a time
 * range and turns each local day into a DailyData record. getDaily computes local day boundaries,
 * then on a DataExecutorThread builds a step read, an exercise aggregate and a heart-rate read for
 * each day and awaits them one after another. Step values are written first, exercise values may
 * then fill or raise the active energy, and the heart-rate samples give the minimum, maximum and
 * average. The collected days are serialised with gson and either posted under a fresh payload
 * reference or passed straight to the completion.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.average
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.samsung.ONE_DAY
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.timeZone
import com.samsung.android.sdk.healthdata.HealthConstants
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.AggregateRequest.AggregateFunction
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.max

/***
 *  The Daily class retrieves daily data from Samsung Health between 2 defined dates.
 *  [Available data includes]: Steps, Calories (active), Distance, Activity duration, HR Data (samples, min, max, avg)
 *  to_webhook: If set to true, data will be posted to Terra and the payload reference is passed to the completion
 */
class Daily(private val startTime: Instant, private val endTime: Instant, private val healthStore: HealthDataStore,private val samsungManager: SamsungHealthStoreManager) {
    /**
     * One resolver built from the store serves every read and aggregate request made by getDaily.
     */
    private val healthDataResolver = HealthDataResolver(healthStore, null)

    companion object {
        const val TAG = "SHealthDailyGetter"
    }


    /**
     * Nothing is returned directly: the block given to DataExecutorThread runs once start() is
     * called at the end, and it calls completion from there.
     */
    fun getDaily(
        toWebhook: Boolean,
        triggeredByScheduler: Boolean,
        completion: (String) -> Unit
    ) {

        // Both ends are moved by timeZone and cut to the UTC midnight of their local date, and the
        // loop range is inclusive, so a start and end in the same local day still give one iteration.
        val startDay = startTime.plusSeconds(timeZone.toLong()).truncatedTo(ChronoUnit.DAYS).epochSecond
        // timeZone is added as seconds, so with timeZone 3600 an endTime of 23:30 UTC becomes
        // 00:30 of the next day, and endDay is that next day's UTC midnight.
        val endDay = endTime.plusSeconds(timeZone.toLong()).truncatedTo(ChronoUnit.DAYS).epochSecond

        SamsungHealthStoreManager.Companion.DataExecutorThread {

            // mutableSetOf keeps insertion order, so the JSON lists the days in loop order.
            val dailies: MutableSet<DailyData> = mutableSetOf()


            // One iteration per day
            for (i in startDay..endDay step ONE_DAY) {

                // i is local midnight written as if it were UTC, so subtracting the offset gives
                // the real instant: with timeZone 3600 the day runs from one hour before i to one
                // hour before i + ONE_DAY.
                var endOfDay =
                    Instant.ofEpochSecond(i + ONE_DAY).minusSeconds(timeZone.toLong())
                var startOfDay =
                    Instant.ofEpochSecond(i).minusSeconds(timeZone.toLong())

                val dailyData = DailyData(startOfDay.toEpochMilli(), endOfDay.toEpochMilli())

                // day_time is compared in milliseconds, hence i * 1000, against the same
                // local-midnight value the loop steps through.
                val stepFilter =
                        HealthDataResolver.Filter.and(
                            HealthDataResolver.Filter.eq(
                                "day_time",
                                i * 1000
                            ), HealthDataResolver.Filter.eq("source_type", -2)
                        )

                val stepRequest =
                    HealthDataResolver.ReadRequest.Builder()
                        .setDataType("com.samsung.shealth.step_daily_trend")
                        .setFilter(stepFilter)
                        .build()
                // Duration and calories are summed over the local day under the aliases "duration"
                // and "calories", which are the keys read back from the result below.
                val activityRequest =
                    HealthDataResolver.AggregateRequest.Builder()
                        .setDataType("com.samsung.health.exercise")
                        .setLocalTimeRange(
                            HealthConstants.Exercise.START_TIME,
                            HealthConstants.Exercise.TIME_OFFSET,
                            startOfDay.toEpochMilli(),
                            endOfDay.toEpochMilli()
                        )
                        .addFunction(
                            AggregateFunction.SUM,
                            HealthConstants.Exercise.DURATION,
                            "duration"
                        )
                        .addFunction(
                            AggregateFunction.SUM,
                            HealthConstants.Exercise.CALORIE,
                            "calories"
                        )
                        .build()

                val heartRateRequest =
                    HealthDataResolver.ReadRequest.Builder()
                        .setDataType("com.samsung.health.heart_rate")
                        .setProperties(
                            arrayOf(
                                HealthConstants.HeartRate.HEART_RATE,
                                HealthConstants.HeartRate.START_TIME
                            )
                        )
                        .setLocalTimeRange(
                            HealthConstants.HeartRate.START_TIME,
                            HealthConstants.HeartRate.TIME_OFFSET,
                            startOfDay.toEpochMilli(),
                            endOfDay.toEpochMilli()
                        )
                        .build()


                // A null from readIfPermissionGranted skips this source and leaves its fields
                // unset; await blocks this worker thread, so the three requests run one after
                // another.
                val stepRead =
                    SamsungHealthStoreManager.readIfPermissionGranted(
                        healthDataResolver,
                        stepRequest,
                        "com.samsung.shealth.step_daily_trend"
                    )
                        ?.await()


                val hrRead =
                    SamsungHealthStoreManager.readIfPermissionGranted(
                        healthDataResolver,
                        heartRateRequest,
                        "com.samsung.health.heart_rate"
                    )?.await()


                val exerciseRead =
                    SamsungHealthStoreManager.aggregateIfPermissionGranted(
                        healthDataResolver,
                        activityRequest,
                        "com.samsung.health.exercise"
                    )
                        ?.await()


                // Only the first row is used. An exception part way through keeps whatever fields
                // were already set, and the day is still added.
                stepRead?.use {resp ->

                    try {
                        val iterator = resp.iterator()
                        if (iterator.hasNext()) {
                            val data = iterator.next()
                            dailyData.steps = data.getInt("count").toLong()
                            dailyData.activeEnergyBurnt = data.getFloat("calorie").toDouble()
                            dailyData.distanceM = data.getFloat("distance").toDouble()
                        }
                    } catch (e: Exception) {
                    }
                }

                exerciseRead?.use { exerciseResp ->
                    try {
                        val iterator = exerciseResp.iterator()
                        if (iterator.hasNext()) {
                            val data = iterator.next()
                            // A zero sum leaves activityMilliSeconds as it was.
                            if (data.getLong("duration") != 0L)
                            dailyData.activityMilliSeconds = data.getLong("duration")

                            // The larger of the step-trend calorie and the exercise calorie sum is
                            // kept: with 250.0 from steps and 180.0 from exercise, the value stays
                            // 250.0.
                            if (data.getFloat("calories") != 0.0f) {
                                if (dailyData.activeEnergyBurnt != null) {
                                    dailyData.activeEnergyBurnt =
                                    max(dailyData.activeEnergyBurnt!!, data.getFloat("calories").toDouble())
                                } else {
                                    dailyData.activeEnergyBurnt = data.getFloat("calories").toDouble()
                                }
                            }

                        }
                    } catch (e: Exception) {
                    }
                }

                // Stays empty when the heart-rate read is skipped, so minByOrNull and maxByOrNull
                // give null minHr and maxHr.
                var hrSamples = listOf<HRSampleS>()

                // Heart rate floats are truncated toward zero, so 71.9 becomes 71.
                hrRead?.use {resp ->
                    hrSamples = resp.map {
                        HRSampleS(
                            it.getFloat("heart_rate").toLong(),
                            it.getLong("start_time"),
                        )
                    }.toList()
                }

                dailyData.hr = hrSamples
                // toLong truncates the mean toward zero, in the same way as the individual
                // samples.
                dailyData.avgHr = hrSamples.average { it.hr }?.toLong()
                dailyData.minHr = hrSamples.minByOrNull { it.hr }?.hr
                dailyData.maxHr = hrSamples.maxByOrNull { it.hr }?.hr

                dailies.add(dailyData)
            }

            // The whole set is serialised at once, after every day has been read.
            val dataString = TerraManager.gson.toJson(dailies)


            // The same random reference goes to postDataToTerra and to the completion, so the
            // caller can match the posted payload. completion runs right after postDataToTerra
            // returns.
            if (toWebhook) {
                val payloadRef = UUID.randomUUID().toString()
                samsungManager.postDataToTerra(dataString, "daily", payloadRef,triggeredByScheduler = triggeredByScheduler)
                completion(payloadRef)
            } else {
                completion(dataString)
            }
        }.start()


    }
}
