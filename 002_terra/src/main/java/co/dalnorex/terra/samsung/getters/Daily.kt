/*
 * Builds one summary per calendar day for a time range from Samsung Health data and passes the
 * list to a callback. getDailyData runs inside a coroutine launched on the manager. It reads raw
 * heart-rate, blood-oxygen and floor records, and asks for daily aggregates of steps, active time,
 * distance, total calories and active calories over whole local days. The raw samples are
 * flattened and sorted once. Each loop iteration then filters them into that day's window and
 * picks the aggregate bucket whose start matches the day's local midnight.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.average
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.FloorClimbedSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.samsung.ONE_DAY
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.timeZone

import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.LocalTimeGroup
import com.samsung.android.sdk.health.data.request.LocalTimeGroupUnit

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Daily(private val healthStore: HealthDataStore, private val samsungManager: SamsungHealthStoreManager) {
    /**
     * Returns the Job from launch, and the callback runs later from inside the coroutine, so
     * results are not ready when this returns. If endTime falls on an earlier UTC day than
     * startTime, the loop runs zero times and the callback gets an empty list.
     */
    fun getDailyData(startTime: Instant, endTime: Instant, completion: (List<DailyData>) -> Unit) = samsungManager.launch {
        // Instant.truncatedTo(DAYS) cuts to UTC midnight, so 1970-01-02T15:00Z becomes 86400.
        val startInstant = startTime.truncatedTo(ChronoUnit.DAYS).epochSecond
        // Adding one day makes the end day inclusive: an endTime of 1970-01-02T15:00Z gives
        // 172800, so the loop still produces the entry for day 86400.
        val endInstant = endTime.truncatedTo(ChronoUnit.DAYS).epochSecond + ONE_DAY

        // Raw reads use the untruncated startTime and endTime, so samples on the first and last
        // days outside that span are not fetched even though those days get entries. A null result
        // here ends up as an empty sample list.
        val hrData = SamsungHealthStoreManager.maybeReadDataType(healthStore, DataTypes.HEART_RATE, startTime, endTime)
        val spo2Data = SamsungHealthStoreManager.maybeReadDataType(healthStore, DataTypes.BLOOD_OXYGEN, startTime, endTime)
        val floorData = SamsungHealthStoreManager.maybeReadDataType(healthStore, DataTypes.FLOORS_CLIMBED, startTime, endTime)

        // LocalDateTime.ofEpochSecond adds the offset back, so subtracting timeZone first yields
        // the same calendar date at 00:00 local time. With startInstant 86400 and timeZone 3600,
        // ofEpochSecond(82800, 0, +01:00) is 1970-01-02T00:00.
        val stepsRequest = DataType.StepsType.TOTAL
            .requestBuilder
            .setLocalTimeFilterWithGroup(
                LocalTimeFilter.of(
                    LocalDateTime.ofEpochSecond(startInstant - timeZone, 0,
                        ZoneOffset.ofTotalSeconds(timeZone)),
                    LocalDateTime.ofEpochSecond(endInstant - timeZone, 0,
                        ZoneOffset.ofTotalSeconds(timeZone))
                ),
                LocalTimeGroup.of(LocalTimeGroupUnit.DAILY, 1)
            )
            .build()
        // A null aggregate result leaves the matching field null for every day; the same holds for
        // the four aggregates below.
        val steps = SamsungHealthStoreManager.maybeAggregateData(healthStore, stepsRequest)

        // Uses the same local-day filter and daily grouping as steps, so its buckets are looked up
        // by the same day starts in the loop.
        val activeTimeRequest = DataType.ActivitySummaryType.TOTAL_ACTIVE_TIME
            .requestBuilder
            .setLocalTimeFilterWithGroup(
                LocalTimeFilter.of(
                    LocalDateTime.ofEpochSecond(startInstant - timeZone, 0,
                        ZoneOffset.ofTotalSeconds(timeZone)),
                    LocalDateTime.ofEpochSecond(endInstant - timeZone, 0,
                        ZoneOffset.ofTotalSeconds(timeZone))
                ),
                LocalTimeGroup.of(LocalTimeGroupUnit.DAILY, 1)
            )
            .build()
        val activeTime = SamsungHealthStoreManager.maybeAggregateData(healthStore, activeTimeRequest)

        val distanceRequest = DataType.ActivitySummaryType.TOTAL_DISTANCE
            .requestBuilder
            .setLocalTimeFilterWithGroup(
                LocalTimeFilter.of(
                    LocalDateTime.ofEpochSecond(startInstant - timeZone, 0,
                        ZoneOffset.ofTotalSeconds(timeZone)),
                    LocalDateTime.ofEpochSecond(endInstant - timeZone, 0,
                        ZoneOffset.ofTotalSeconds(timeZone))
                ),
                LocalTimeGroup.of(LocalTimeGroupUnit.DAILY, 1)
            )
            .build()
        val totalDistance = SamsungHealthStoreManager.maybeAggregateData(healthStore, distanceRequest)

        val caloriesRequest = DataType.ActivitySummaryType.TOTAL_CALORIES_BURNED
            .requestBuilder
            .setLocalTimeFilterWithGroup(
                LocalTimeFilter.of(
                    LocalDateTime.ofEpochSecond(startInstant - timeZone, 0,
                        ZoneOffset.ofTotalSeconds(timeZone)),
                    LocalDateTime.ofEpochSecond(endInstant - timeZone, 0,
                        ZoneOffset.ofTotalSeconds(timeZone))
                ),
                LocalTimeGroup.of(LocalTimeGroupUnit.DAILY, 1)
            )
            .build()
        val totalCalories = SamsungHealthStoreManager.maybeAggregateData(healthStore, caloriesRequest)

        val activeEnergyRequest = DataType.ActivitySummaryType.TOTAL_ACTIVE_CALORIES_BURNED
            .requestBuilder
            .setLocalTimeFilterWithGroup(
                LocalTimeFilter.of(
                    LocalDateTime.ofEpochSecond(startInstant - timeZone, 0,
                        ZoneOffset.ofTotalSeconds(timeZone)),
                    LocalDateTime.ofEpochSecond(endInstant - timeZone, 0,
                        ZoneOffset.ofTotalSeconds(timeZone))
                ),
                LocalTimeGroup.of(LocalTimeGroupUnit.DAILY, 1)
            )
            .build()
        val totalActiveEnergy = SamsungHealthStoreManager.maybeAggregateData(healthStore, activeEnergyRequest)

        // Each heart-rate record holds a list of series points, and the lists are concatenated
        // into one. A record without a series adds an empty list. With no records at all,
        // reduceOrNull gives null and the result falls back to an empty list.
        val hrSamples = (hrData?.asSequence()?.map {
            it.getValueOrDefault(DataType.HeartRateType.SERIES_DATA, listOf())
        }?.reduceOrNull { acc, heartRates -> acc + heartRates })?.map {
            // Sorting by timestamp keeps each day's filtered samples in time order.
            HRSampleS(it.heartRate.toLong(), it.startTime.toEpochMilli())
        }?.sortedBy {
            it.timestampInMilli
        }?.toList() ?: listOf()

        // Flattened the same way as heart rate, with oxygenSaturation kept as a Double.
        val spo2Samples = (spo2Data?.asSequence()?.map {
            it.getValueOrDefault(DataType.BloodOxygenType.SERIES_DATA, listOf())
        }?.reduceOrNull { acc, oxygenData -> acc + oxygenData })?.map {
            Spo2SampleS(it.oxygenSaturation.toDouble(), it.startTime.toEpochMilli())
        }?.sortedBy {
            it.timestampInMilli
        }?.toList() ?: listOf()

        // The 0f default makes a missing FLOOR count as zero, so records without a value are
        // dropped here and the !! below only reads values that are present.
        val floorSamples = floorData?.asSequence()?.filter {
            it.getValueOrDefault(DataType.FloorsClimbedType.FLOOR, 0f) != 0f
        }?.map {
            FloorClimbedSampleS(floors = it.getValue(DataType.FloorsClimbedType.FLOOR)!!.toFloat(),
                it.startTime.toEpochMilli())
        }?.sortedBy { it.timestampInMilli }?.toList() ?: listOf()

        // Each iteration appends with plus, which builds a new list rather than mutating this one.
        var results: List<DailyData> = listOf()
        // endInstant is excluded. A start day of 0 and an endInstant of 172800 give two entries:
        // 0 and 86400.
        for (startOfDay in startInstant until endInstant step ONE_DAY) {
            // Day boundaries in epoch millis, shifted by the local time zone offset
            val adjustedStartOfDay = (startOfDay - timeZone) * 1000
            // The window runs between consecutive local midnights: startOfDay 86400 with timeZone
            // 3600 gives 82800000 to 169200000 ms.
            val adjustedEndOfDay = (startOfDay + (ONE_DAY - timeZone)) * 1000
            // The ranges include both ends, so a sample stamped exactly at local midnight is
            // placed in both adjacent days.
            val hrSamplesOfConcern = hrSamples.filter { it.timestampInMilli in adjustedStartOfDay..adjustedEndOfDay }
            val spo2SamplesOfConcern = spo2Samples.filter { it.timestampInMilli in adjustedStartOfDay..adjustedEndOfDay }
            val floorSamplesOfConcern = floorSamples.filter { it.timestampInMilli in adjustedStartOfDay..adjustedEndOfDay }

            // A bucket matches only when its start equals adjustedStartOfDay to the millisecond;
            // otherwise the field is null. The casts expect Long steps, Float calories and
            // distance, and a Duration for active time.
            val steps = steps?.dataList?.find {
                it.startTime.toEpochMilli() == adjustedStartOfDay
            }?.value as Long?
            val caloriesBurned = totalCalories?.dataList?.find {
                it.startTime.toEpochMilli() == adjustedStartOfDay
            }?.value as Float?
            val activeCalories = totalActiveEnergy?.dataList?.find {
                it.startTime.toEpochMilli() == adjustedStartOfDay
            }?.value as Float?
            val activeDuration = activeTime?.dataList?.find {
                it.startTime.toEpochMilli() == adjustedStartOfDay
            }?.value as Duration?
            val distance = totalDistance?.dataList?.find {
                it.startTime.toEpochMilli() == adjustedStartOfDay
            }?.value as Float?

            results = results.plus(
                DailyData(
                    startTimeInMilli = adjustedStartOfDay,
                    endTimeInMilli = adjustedEndOfDay,
                    timeZone = timeZone,
                    hrSamples = hrSamplesOfConcern,
                    spo2Samples = spo2SamplesOfConcern,
                    floorsClimbedSamples = floorSamplesOfConcern,
                    minHR = hrSamplesOfConcern
                        .minByOrNull { it.hr }
                        ?.hr,
                    maxHR = hrSamplesOfConcern
                        .maxByOrNull { it.hr }
                        ?.hr,
                    avgHR = hrSamplesOfConcern
                        .average { it.hr }
                        ?.toLong(),
                    totalActiveDurationInMilli = activeDuration?.toMillis(),
                    totalCaloriesActivity = activeCalories?.toDouble(),
                    totalDistanceInMeters = distance?.toDouble(),
                    floorsClimbed = floorSamplesOfConcern
                        .sumOf { it.floors.toDouble() },
                    steps = steps,
                    energyConsumed = caloriesBurned?.toDouble()
                )
            )
        }
        // Called exactly once per getDailyData call, from the coroutine, after every day has been
        // added.
        completion(results)
    }

    companion object {
        const val TAG = "SamsungDailyGetter"
    }
}
