/*
 * Reads activity sessions from the health data store for a date range and turns each one into an
 * ActivityData record that holds per-sample series and aggregate totals. getActivityData checks
 * permissions, clears the shared activityDataPayload set and lists ACTIVITY_SESSION intervals. For
 * each session it calls activitySessionRequest, which runs one raw read and one aggregated read
 * over that session's own start and end and appends one record. After every session is handled,
 * the set is serialized with Gson, posted through HealthStoreManager.postData, and converted to
 * TerraActivity objects for the callback. Results are read back only by position, so the order of
 * the read and aggregation specs and the indexes used afterwards must change together.
 */
package co.dalnorex.terra.samsung.getters

import android.util.Log

import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.backend.models.TerraActivity
import co.dalnorex.terra.samsung.HealthStoreManager
import co.dalnorex.terra.samsung.convertActivityPayloadToTerraActivity
import co.dalnorex.terra.samsung.enums.SamsungHealthPermissions
import co.dalnorex.terra.samsung.models.ActivityData
import co.dalnorex.terra.samsung.models.CadenceSampleS
import co.dalnorex.terra.samsung.models.ElevationSampleS
import co.dalnorex.terra.samsung.models.HRSampleS
import co.dalnorex.terra.samsung.models.HRVSampleS
import co.dalnorex.terra.samsung.models.LocationSampleS
import co.dalnorex.terra.samsung.models.PowerSampleS
import co.dalnorex.terra.samsung.models.Spo2SampleS

import com.google.android.libraries.healthdata.data.CumulativeAggregationSpec
import com.google.android.libraries.healthdata.data.IntervalDataTypes
import com.google.android.libraries.healthdata.data.IntervalReadSpec
import com.google.android.libraries.healthdata.data.ReadAggregatedDataRequest
import com.google.android.libraries.healthdata.data.ReadDataRequest
import com.google.android.libraries.healthdata.data.SampleData
import com.google.android.libraries.healthdata.data.SampleDataTypes
import com.google.android.libraries.healthdata.data.SampleReadSpec
import com.google.android.libraries.healthdata.data.SeriesDataTypes
import com.google.android.libraries.healthdata.data.SeriesReadSpec
import com.google.android.libraries.healthdata.data.StatisticalAggregationSpec
import com.google.android.libraries.healthdata.data.TimeSpec
import com.google.gson.Gson

import java.util.Date

/**
 * Holds one store connection plus device and user identifiers, which are passed unchanged to
 * postData. An instance keeps its result state between calls, so each getActivityData run replaces
 * what the previous run built.
 */
class Activity(
    private val store: HealthStoreManager,
    private val devId: String,
    private val uniqueId: String
) {
    private val gson = Gson()
    /**
     * JSON text of the current payload; it is overwritten on each run just before posting and is
     * kept as a field only between serialization and the postData call.
     */
    private var activityData = ""
    /**
     * Every one of these permissions must be reported as acquired before any read runs; a partial
     * grant leads to PermissionsNotGranted.
     */
    private val requiredPermissions = SamsungHealthPermissions.ACTIVITY.permissions_
    /**
     * Collects one ActivityData per session during a run. mutableSetOf keeps insertion order, so
     * Gson writes the records and the converter receives them in the order the sessions were read.
     */
    private val activityDataPayload = mutableSetOf<ActivityData>()

    companion object {
        // Log tag used when postData fails.
        const val TAG = "ActivityDataGetter"
    }

    /**
     * Builds and stores the record for a single session. Both reads use the same startTime to
     * endTime window, so every sample and aggregate belongs to that session alone. activityType is
     * stored as given, with no mapping here.
     */
    private fun activitySessionRequest(startTime: Date, endTime: Date, activityType: String) {

        // Result data sets are indexed per kind in the order the read specs are added below
        val activityDataRequest = ReadDataRequest.builder()
            .addSampleReadSpec(
                SampleReadSpec.builder(SampleDataTypes.BASAL_METABOLIC_RATE)
                    .build()
            )
            .addSampleReadSpec(
                SampleReadSpec.builder(SampleDataTypes.RESTING_HEART_RATE)
                    .build()
            )
            .addSeriesReadSpec(
                SeriesReadSpec.builder(SeriesDataTypes.HEART_RATE)
                    .build()
            )
            .addSampleReadSpec(
                SampleReadSpec.builder(SampleDataTypes.HRV_RMSSD)
                    .build()
            )
            .addSampleReadSpec(
                SampleReadSpec.builder(SampleDataTypes.OXYGEN_SATURATION)
                    .build()
            )
            .addSeriesReadSpec(
                SeriesReadSpec.builder(SeriesDataTypes.LOCATION)
                    .build()
            )
            .addSeriesReadSpec(
                SeriesReadSpec.builder(SeriesDataTypes.POWER)
                    .build()
            )
            .addSeriesReadSpec(
                SeriesReadSpec.builder(SeriesDataTypes.CYCLING_PEDALING_CADENCE)
                    .build()
            )
            .setTimeSpec(
                TimeSpec.builder().setStartTime(startTime.toInstant())
                    .setEndTime(endTime.toInstant())
                    .build()
            )
            .build()

        // Aggregate positions follow the order below. In cumulativeDataList, 0 is steps, 1 active
        // energy, 2 active time, 3 distance, 4 floors, 5 elevation gained, 6 total energy and 7
        // swimming strokes. In statisticalDataList, 0 is heart rate, 1 HRV RMSSD, 2 speed and 3
        // pace. For example, durationSec reads index 2, the ACTIVE_TIME total.
        val activityAggregateDataRequest = ReadAggregatedDataRequest.builder()
            .addCumulativeAggregationSpec(
                CumulativeAggregationSpec.builder(IntervalDataTypes.STEPS)
                    .build()
            )
            .addCumulativeAggregationSpec(
                CumulativeAggregationSpec.builder(IntervalDataTypes.ACTIVE_ENERGY_BURNED)
                    .build()
            )
            .addCumulativeAggregationSpec(
                CumulativeAggregationSpec.builder(IntervalDataTypes.ACTIVE_TIME)
                    .build()
            )
            .addCumulativeAggregationSpec(
                CumulativeAggregationSpec.builder(IntervalDataTypes.DISTANCE)
                    .build()
            )
            .addCumulativeAggregationSpec(
                CumulativeAggregationSpec.builder(IntervalDataTypes.FLOORS_CLIMBED)
                    .build()
            )
            .addCumulativeAggregationSpec(
                CumulativeAggregationSpec.builder(IntervalDataTypes.ELEVATION_GAINED)
                    .build()
            )
            .addCumulativeAggregationSpec(
                CumulativeAggregationSpec.builder(IntervalDataTypes.TOTAL_ENERGY_BURNED)
                    .build()
            )
            .addCumulativeAggregationSpec(
                CumulativeAggregationSpec.builder(IntervalDataTypes.SWIMMING_STROKES)
                    .build()
            )
            .addStatisticalAggregationSpec(
                StatisticalAggregationSpec.builder(SampleDataTypes.HEART_RATE)
                    .build()
            )
            .addStatisticalAggregationSpec(
                StatisticalAggregationSpec.builder(SampleDataTypes.HRV_RMSSD)
                    .build()
            )
            .addStatisticalAggregationSpec(
                StatisticalAggregationSpec.builder(SampleDataTypes.SPEED)
                    .build()
            )
            .addStatisticalAggregationSpec(
                StatisticalAggregationSpec.builder(SampleDataTypes.PACE)
                    .build()
            )
            .setTimeSpec(
                TimeSpec.builder().setStartTime(startTime.toInstant())
                    .setEndTime(endTime.toInstant())
                    .build()
            )
            .build()
        // get() waits for the read to finish, so the conversions below work on a complete result;
        // a failure raised by get() is not caught in this class.
        val activityStats = store.healthDataStore.readData(activityDataRequest).get()

        val activityAggregateData =
            store.healthDataStore.readAggregatedData(activityAggregateDataRequest).get()
        // Per-session buckets that are handed straight to ActivityData; a data type with no
        // samples leaves its set empty rather than null.
        val hrData = mutableSetOf<HRSampleS>()
        val hrvData = mutableSetOf<HRVSampleS>()
        val locationData = mutableSetOf<LocationSampleS>()
        val powerData = mutableSetOf<PowerSampleS>()
        val cadenceData = mutableSetOf<CadenceSampleS>()
        val spo2Data = mutableSetOf<Spo2SampleS>()
        val elevationData = mutableSetOf<ElevationSampleS>()
        // Series index 0 is HEART_RATE. Only the first series record in the window, data[0], is
        // read, and each of its values becomes one bpm sample with an epoch-millisecond time.
        if (activityStats.seriesDataSets[0].data.isNotEmpty()) {
            for (sample in (activityStats.seriesDataSets[0].data[0]).values) {
                hrData.add(
                    HRSampleS(
                        bpm = sample.longValue,
                        timestamp = sample.time.toEpochMilli()
                    )
                )
            }
        }

        // Series index 1 is LOCATION, and one point can feed two outputs with the same timestamp.
        // A point with latitude and longitude but no altitude yields only a location sample. A
        // point with only altitude yields only an elevation sample, and a point with all three
        // yields one of each.
        if (activityStats.seriesDataSets[1].data.isNotEmpty()) {
            for (sample in (activityStats.seriesDataSets[1].data[0]).values) {
                val locationSampleS = LocationSampleS(timeStamp = sample.time.toEpochMilli())
                val elevationSampleS =
                    ElevationSampleS(elevationM = null, timestamp = sample.time.toEpochMilli())
                if (sample.doubleValues.containsKey(SeriesDataTypes.LOCATION.latitude) && sample.doubleValues.containsKey(
                        SeriesDataTypes.LOCATION.longitude
                    )
                ) {
                    locationSampleS.latitude =
                        sample.getDoubleValue(SeriesDataTypes.LOCATION.latitude)
                    locationSampleS.longitude =
                        sample.getDoubleValue(SeriesDataTypes.LOCATION.longitude)
                    locationData.add(locationSampleS)
                }
                if (sample.doubleValues.containsKey(SeriesDataTypes.LOCATION.altitude)
                ) {
                    elevationSampleS.elevationM =
                        sample.getDoubleValue(SeriesDataTypes.LOCATION.altitude)
                    elevationData.add(elevationSampleS)
                }
            }
        }

        // Series index 2 is POWER; each value's double is stored as watts.
        if (activityStats.seriesDataSets[2].data.isNotEmpty()) {
            for (sample in (activityStats.seriesDataSets[2].data[0]).values) {
                powerData.add(
                    PowerSampleS(
                        watts = sample.doubleValue,
                        timestamp = sample.time.toEpochMilli()
                    )
                )
            }
        }

        // Series index 3 is CYCLING_PEDALING_CADENCE, again read only from the first series
        // record.
        if (activityStats.seriesDataSets[3].data.isNotEmpty()) {
            for (sample in (activityStats.seriesDataSets[3].data[0]).values) {
                cadenceData.add(
                    CadenceSampleS(
                        cadence = sample.doubleValue,
                        timestamp = sample.time.toEpochMilli()
                    )
                )
            }
        }


        // Sample index 2 is HRV_RMSSD. Unlike the series data, every sample record in the window
        // is read, and its value is stored in the rri field.
        if (activityStats.sampleDataSets[2].data.isNotEmpty()) {
            for (sample in activityStats.sampleDataSets[2].data) {
                hrvData.add(
                    HRVSampleS(
                        rri = sample.doubleValue,
                        timestamp = sample.time.toEpochMilli()
                    )
                )
            }
        }


        // Sample index 3 is OXYGEN_SATURATION, read as doubles into spo2 entries.
        if (activityStats.sampleDataSets[3].data.isNotEmpty()) {
            for (sample in activityStats.sampleDataSets[3].data) {
                spo2Data.add(
                    Spo2SampleS(
                        spo2 = sample.doubleValue,
                        timestamp = sample.time.toEpochMilli()
                    )
                )
            }
        }

        // Aggregate fields use ?. so a missing min, avg, max or total becomes null instead of
        // failing. restingHr and bmr come from sample indexes 1 and 0, use only the first sample
        // in the window, and are null when there is none. startDate and endDate are epoch
        // milliseconds taken from the session bounds.
        activityDataPayload.add(
            ActivityData(
                startDate = startTime.time,
                endDate = endTime.time,
                hrSample = hrData,
                hrvSample = hrvData,
                activityType = activityType,
                locationData = locationData,
                powerSample = powerData,
                cadenceSample = cadenceData,
                spo2Sample = spo2Data,
                elevationSample = elevationData,
                minimumHr = activityAggregateData.statisticalDataList[0].min?.longValue,
                averageHr = activityAggregateData.statisticalDataList[0].avg?.longValue,
                maximumHr = activityAggregateData.statisticalDataList[0].max?.longValue,
                restingHr = if (activityStats.sampleDataSets[1].data.isNotEmpty()) (activityStats.sampleDataSets[1].data[0] as SampleData).longValue else null,
                hrvAvg = activityAggregateData.statisticalDataList[1].avg?.doubleValue,
                durationSec = activityAggregateData.cumulativeDataList[2].total?.longValue,
                calories = activityAggregateData.cumulativeDataList[1].total?.doubleValue,
                bmr = if (activityStats.sampleDataSets[0].data.isNotEmpty()) (activityStats.sampleDataSets[0].data[0] as SampleData).doubleValue else null,
                distance = activityAggregateData.cumulativeDataList[3].total?.doubleValue,
                speedAvg = activityAggregateData.statisticalDataList[2].avg?.doubleValue,
                speedMin = activityAggregateData.statisticalDataList[2].min?.doubleValue,
                speedMax = activityAggregateData.statisticalDataList[2].max?.doubleValue,
                paceMin = activityAggregateData.statisticalDataList[3].min?.doubleValue,
                paceMax = activityAggregateData.statisticalDataList[3].max?.doubleValue,
                paceAvg = activityAggregateData.statisticalDataList[3].avg?.doubleValue,
                elevationGained = activityAggregateData.cumulativeDataList[5].total?.doubleValue,
                floorsClimbed = activityAggregateData.cumulativeDataList[4].total?.doubleValue,
                steps = activityAggregateData.cumulativeDataList[0].total?.longValue,
                strokesCount = activityAggregateData.cumulativeDataList[7].total?.longValue,
                totalEnergy = activityAggregateData.cumulativeDataList[6].total?.doubleValue,
            )
        )
    }

    /**
     * Runs one full cycle: permission check, session listing, per-session reads, posting, then the
     * callback. Every read waits on get(), so the call returns only after all sessions are
     * processed. The default callback does nothing, so callers that only need the upload can omit
     * it.
     */
    fun getActivityData(startDate: Date, endDate: Date, callback: (Set<TerraActivity>) -> Unit = {}) {
        if (store.checkPermissionsAcquired().containsAll(requiredPermissions)) {
            // Clearing first keeps records from an earlier run out of this run's post and
            // callback.
            activityDataPayload.clear()
            val readRequest = ReadDataRequest.builder()
                .addIntervalReadSpec(
                    IntervalReadSpec.builder(IntervalDataTypes.ACTIVITY_SESSION)
                        .build()
                )
                .setTimeSpec(
                    TimeSpec.builder().setEndTime(endDate.toInstant())
                        .setStartTime(startDate.toInstant())
                        .build()
                )
                .build()
            // Only one interval spec was added, so intervalDataSets[0] is the ACTIVITY_SESSION
            // list.
            val activitySessions = store.healthDataStore.readData(readRequest).get()

            // Sessions are processed one after another. For three sessions this issues three raw
            // reads and three aggregated reads and appends three records in session order. With no
            // sessions nothing more is read, but the empty set is still posted and passed on.
            if (activitySessions.intervalDataSets[0].data.isNotEmpty()) {
                for (session in activitySessions.intervalDataSets[0].data) {
                    activitySessionRequest(
                        startTime = Date.from(session.startTime),
                        endTime = Date.from(session.endTime),
                        activityType = session.getEnumValue(IntervalDataTypes.ACTIVITY_SESSION.type),
                    )
                }
            }
            // Serialization happens after the loop, so the JSON holds every session of this run;
            // with no sessions Gson writes an empty array.
            activityData = gson.toJson(activityDataPayload)

            // A posting failure is only logged. The callback below still runs with the same
            // payload, so the callback gives no sign of whether the upload succeeded.
            try {
                HealthStoreManager.postData(activityData, "activity", uniqueId, devId)
            } catch (e: Exception) {
                // If the exception has no message, toString() on the null message logs the text
                // null.
                Log.e(TAG, e.message.toString())
            }

            // Conversion runs on the same set after posting, so the callback sees exactly the
            // records that were serialized.
            callback(convertActivityPayloadToTerraActivity(activityDataPayload))

        } else {
            // Thrown before any clear, read or post, so a missing permission leaves the previous
            // run's payload in place.
            throw PermissionsNotGranted(message = "The permissions for this endpoint has not been fully granted")
        }
    }
}
