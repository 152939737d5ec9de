/*
 * Reads the detail samples and summary totals for one exercise window from Health Connect and
 * hands them to a callback as a single ActivityData. The function builds one ReadRecordsRequest
 * per sample type, all over the same time range and origin filter, then collects each response
 * flow in turn into its own set through a matching collector. It then requests one aggregate over
 * the same window. Last, it calls completion once with the sets, the aggregates converted to plain
 * units, and figures taken from the passed exercise session.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.models.HRVSampleS

/**
 * The completion callback runs once, after every read has finished. If any read or the aggregate
 * call throws, the exception leaves this function and completion is never called. startDate and
 * endDate bound every query, while the duration and activity type come from exerciseSession
 * instead.
 */
suspend fun extractActivityData(startDate: java.time.Instant, endDate: java.time.Instant, queryOrigin: Set<DataOrigin>, activity: Activity, completion: (ActivityData) -> Unit, exerciseSession: ExerciseSessionRecord) {
    // Each sample set starts empty and is handed to a collector to fill. If a read yields no
    // records, its set stays empty and is passed on empty rather than as null.
    var heartRate: MutableSet<HeartRateSeries> = mutableSetOf()
    var hrv: MutableSet<HRVSampleS> = mutableSetOf()
    var power: MutableSet<PowerSeries> = mutableSetOf()
    var elevation: MutableSet<ElevationSeries> = mutableSetOf()
    var distance: MutableSet<DistanceSeries> = mutableSetOf()
    var speed: MutableSet<SpeedSeries> = mutableSetOf()
    var cadence: MutableSet<CadenceSeries> = mutableSetOf()

    // Every request shares the same TimeRangeFilter and queryOrigin, so all sample types cover the
    // same window and the same data sources as the aggregate below.
    val hrRequest = ReadRecordsRequest(
        HeartRateRecord::class,
        TimeRangeFilter.between(startDate, endDate),
        queryOrigin
    )
    val cadenceRequest = ReadRecordsRequest(
        CyclingPedalingCadenceRecord::class,
        TimeRangeFilter.between(startDate, endDate),
        queryOrigin
    )
    val hrvRequest = ReadRecordsRequest(
        HeartRateVariabilityRmssdRecord::class,
        TimeRangeFilter.between(startDate, endDate),
        queryOrigin
    )
    val distanceRequest = ReadRecordsRequest(
        DistanceRecord::class,
        TimeRangeFilter.between(startDate, endDate),
        queryOrigin
    )

    val elevRequest = ReadRecordsRequest(
        ElevationGainedRecord::class,
        TimeRangeFilter.between(startDate, endDate),
        queryOrigin
    )

    val powerRequest = ReadRecordsRequest(
        PowerRecord::class,
        TimeRangeFilter.between(startDate, endDate),
        queryOrigin
    )

    val speedRequest = ReadRecordsRequest(
        SpeedRecord::class,
        TimeRangeFilter.between(startDate, endDate),
        queryOrigin
    )

    // Flow.collect suspends until the flow completes. The reads therefore run one after another in
    // this order, and each set is fully filled before the next read starts.
    var responseHr = HealthConnect.readRecordsIfPermissionsIncluded(activity.healthConnectClient, hrRequest)
    responseHr.collect(HeartRateCollector(heartRate))

    var responseHRV = HealthConnect.readRecordsIfPermissionsIncluded(activity.healthConnectClient, hrvRequest)
    responseHRV.collect(HrvCollector(hrv))

    var responseCadence = HealthConnect.readRecordsIfPermissionsIncluded(activity.healthConnectClient, cadenceRequest)
    responseCadence.collect(CadenceCollector(cadence))

    var responseSpeed = HealthConnect.readRecordsIfPermissionsIncluded(activity.healthConnectClient, speedRequest)
    responseSpeed.collect(SpeedCollector(speed))

    var responseDistance = HealthConnect.readRecordsIfPermissionsIncluded(activity.healthConnectClient, distanceRequest)
    responseDistance.collect(DistanceCollector(distance))

    var responsePower = HealthConnect.readRecordsIfPermissionsIncluded(activity.healthConnectClient, powerRequest)
    responsePower.collect(PowerCollector(power))

    var responseElev = HealthConnect.readRecordsIfPermissionsIncluded(activity.healthConnectClient, elevRequest)
    responseElev.collect(ElevationCollector(elevation))

    // This is a single aggregate call over the same window and origins. Its result is nullable,
    // and when it is null every field read from it below becomes null through the ?. chain.
    var activitySummaryResponse = HealthConnect.readAggregateData(
        activity.healthConnectClient,
        setOf(
            StepsRecord.COUNT_TOTAL,
            DistanceRecord.DISTANCE_TOTAL,
            ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
            FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
            TotalCaloriesBurnedRecord.ENERGY_TOTAL,
            BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
            HeartRateRecord.BPM_AVG,
            HeartRateRecord.BPM_MAX,
            HeartRateRecord.BPM_MIN,
            PowerRecord.POWER_AVG,
            PowerRecord.POWER_MAX,
            PowerRecord.POWER_MIN,
            SpeedRecord.SPEED_AVG,
            SpeedRecord.SPEED_MAX,
            SpeedRecord.SPEED_MIN
        ), TimeRangeFilter.between(startDate, endDate), queryOrigin
    )

    // The arguments are positional, so their order must match the ActivityData constructor.
    // Swapping two neighbours of the same type would still compile but store values in the wrong
    // fields. The HRV mean is the sum over the set divided by its size: samples of 40, 50 and 60
    // give 150 / 3 = 50. The isNotEmpty guard yields null instead of dividing by zero. The
    // duration uses the session's own times, so 09:00 to 09:45 gives 2,700,000 ms. Energy is in
    // kilocalories, distance and elevation in meters, and speed in meters per second. Steps and
    // floors are passed as the aggregate returns them.
    completion(
        ActivityData(
            startDate.toEpochMilli(),
            0,
            endDate.toEpochMilli(),
            heartRate,
            hrv,
            Activity.activityTypeConverter(exerciseSession.exerciseType),
            setOf(),
            power,
            cadence,
            setOf(),
            elevation,
            activitySummaryResponse?.get(HeartRateRecord.BPM_MIN),
            activitySummaryResponse?.get(HeartRateRecord.BPM_AVG),
            activitySummaryResponse?.get(HeartRateRecord.BPM_MAX),
            null,
            if (hrv.isNotEmpty()) (hrv.sumOf { it.hrv } / hrv.size) else null,
            exerciseSession.endTime.toEpochMilli() - exerciseSession.startTime.toEpochMilli(),
            activitySummaryResponse?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories,
            activitySummaryResponse?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories,
            activitySummaryResponse?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters,
            activitySummaryResponse?.get(SpeedRecord.SPEED_AVG)?.inMetersPerSecond,
            activitySummaryResponse?.get(SpeedRecord.SPEED_MIN)?.inMetersPerSecond,
            activitySummaryResponse?.get(SpeedRecord.SPEED_MAX)?.inMetersPerSecond,
            speed,
            null,
            null,
            null,
            activitySummaryResponse?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters,
            activitySummaryResponse?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL),
            activitySummaryResponse?.get(StepsRecord.COUNT_TOTAL),
            null,
            activitySummaryResponse?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories
        )
    )

}
