/*
 * Reads health data from the store one day at a time, packs each day into a DailyData payload,
 * posts the set as JSON and hands converted TerraDaily values to a callback. getDailyData checks
 * permissions first. Then, for each date that store.strideDay yields, it builds a time window and
 * runs one sample/series read and one aggregate read. It picks results out of those reads by list
 * position. The payload set is a field that is cleared at the start of each call, so two
 * overlapping calls on one instance would write into the same set.
 */
package co.dalnorex.terra.samsung.getters

import android.util.Log

import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.backend.models.TerraDaily
import co.dalnorex.terra.samsung.HealthStoreManager
import co.dalnorex.terra.samsung.convertDailyPayloadToTerraDaily
import co.dalnorex.terra.samsung.enums.SamsungHealthPermissions
import co.dalnorex.terra.samsung.models.DailyData
import co.dalnorex.terra.samsung.models.HRSampleS
import co.dalnorex.terra.samsung.models.HRVSampleS
import co.dalnorex.terra.samsung.models.Spo2SampleS

import com.google.android.libraries.healthdata.data.CumulativeAggregationSpec
import com.google.android.libraries.healthdata.data.IntervalDataTypes
import com.google.android.libraries.healthdata.data.ReadAggregatedDataRequest
import com.google.android.libraries.healthdata.data.ReadDataRequest
import com.google.android.libraries.healthdata.data.SampleDataTypes
import com.google.android.libraries.healthdata.data.SampleReadSpec
import com.google.android.libraries.healthdata.data.SeriesDataTypes
import com.google.android.libraries.healthdata.data.SeriesReadSpec
import com.google.android.libraries.healthdata.data.StatisticalAggregationSpec
import com.google.android.libraries.healthdata.data.TimeSpec
import com.google.gson.Gson

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

/**
 * Holds the store and the two ids that are passed to HealthStoreManager.postData. Each instance
 * keeps its own payload set and last JSON string between calls.
 */
class Daily(
    private val store: HealthStoreManager,
    private val devId: String,
    private val uniqueId: String
) {

    //The permissions needed to read the daily data
    private val requiredPermissions = SamsungHealthPermissions.DAILY.permissions_

    private val gson = Gson()
    /**
     * Holds the JSON from the most recent call, overwritten each time getDailyData finishes its
     * loop.
     */
    private var dailyData : String = ""

    //Collected daily payloads, one per day
    private val dailyDataPayloads = mutableSetOf<DailyData>()


    companion object {
        const val TAG = "DailyDataGetter"
    }

    /**
     * Builds one payload per day in the range, posts them all once after the loop, then calls the
     * callback with the converted set. Reads run one after another on the calling thread, because
     * each one waits on its future with get().
     */
    fun getDailyData(
        startDate: Date,
        endDate: Date,
        callback: (Set<TerraDaily>) -> Unit = {}
    ) {

        //Basic checks
        //Test for the permissions
        val grantedPermissions = store.checkPermissionsAcquired()
        // Throws before anything is cleared or read, so a missing permission leaves the previous
        // call's payloads in place.
        if (!grantedPermissions.containsAll(requiredPermissions)) {
            throw PermissionsNotGranted("The permissions for this endpoint has not been fully granted")
        }

        // Without this reset, payloads from earlier calls would be posted again and passed to the
        // callback again.
        dailyDataPayloads.clear()

        // Each pass through the loop makes two store reads and adds exactly one DailyData, even
        // when every list it reads comes back empty.
        for (date in store.strideDay(startDate, endDate)) {


                // Windows are cut on UTC day boundaries, because truncatedTo(DAYS) on an Instant
                // works in UTC, not in the device's time zone.
                var startTime: Instant
                var endTime: Instant
                //If current day in loop is first day
                if (date == startDate) {
                    startTime = date.toInstant()
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. Truncating to DAYS on an
                    // Instant snaps to UTC midnight. For example, a start at 15:30 UTC gives a
                    // first window of 15:30 to the next 00:00 UTC, or to endDate if that is sooner.
                    endTime = minOf(Instant.ofEpochMilli(date.time + (1000 * 60 * 60 * 24))
                        .truncatedTo(ChronoUnit.DAYS), endDate.toInstant())
                } else {
                    //If not first day, then we need to truncate the start date to the start of the day
                    //if is within 24 hours of end date, then we need to cut off the end date at the end date and then not truncate
                    if (date.time + (1000 * 60 * 60 * 24) > endDate.time) {
                        // Case for the last partial day: if date is 10:00 UTC and endDate is 18:00
                        // UTC the same day, the window runs from 00:00 to 18:00 UTC.
                        startTime = date.toInstant().truncatedTo(ChronoUnit.DAYS)
                        endTime = endDate.toInstant()
                    } else {
                        //if not within 24 hours of end date, then we need to truncate the end date to the end of the day
                        startTime = date.toInstant().truncatedTo(ChronoUnit.DAYS)
                        // Case for a middle day: the window covers the full UTC day, from midnight
                        // to the next midnight.
                        endTime = Instant.ofEpochMilli(date.time + (1000 * 60 * 60 * 24))
                            .truncatedTo(ChronoUnit.DAYS)
                    }
                }



                //Get the sample and series data (spo2, resting heart rate, heart rate, hrv)
                val dailyDataRequest = ReadDataRequest.builder()
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.OXYGEN_SATURATION).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.RESTING_HEART_RATE).build())
                    .addSeriesReadSpec(SeriesReadSpec.builder(SeriesDataTypes.HEART_RATE).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.HRV_RMSSD).build())
                    .setTimeSpec(TimeSpec.builder().setStartTime(startTime).setEndTime(endTime).build())
                    .build()

                // The positions used later depend on the order of these specs. cumulativeDataList
                // runs 0 basal energy, 1 steps, 2 active energy, 3 active time, 4 distance, 5
                // floors, 6 elevation, 7 total energy, 8 swimming strokes. statisticalDataList
                // runs 0 heart rate, 1 HRV.
                val dailyAggregateDataRequest = ReadAggregatedDataRequest.builder()
                    .addCumulativeAggregationSpec(
                        CumulativeAggregationSpec.builder(
                            IntervalDataTypes.BASAL_ENERGY_BURNED
                        ).build()
                    )
                    .addCumulativeAggregationSpec(
                        CumulativeAggregationSpec.builder(IntervalDataTypes.STEPS)
                            .build()
                    )
                    .addCumulativeAggregationSpec(
                        CumulativeAggregationSpec.builder(
                            IntervalDataTypes.ACTIVE_ENERGY_BURNED
                        ).build()
                    )
                    .addCumulativeAggregationSpec(
                        CumulativeAggregationSpec.builder(
                            IntervalDataTypes.ACTIVE_TIME
                        ).build()
                    )
                    .addCumulativeAggregationSpec(
                        CumulativeAggregationSpec.builder(
                            IntervalDataTypes.DISTANCE
                        ).build()
                    )
                    .addCumulativeAggregationSpec(
                        CumulativeAggregationSpec.builder(
                            IntervalDataTypes.FLOORS_CLIMBED
                        ).build()
                    )
                    .addCumulativeAggregationSpec(
                        CumulativeAggregationSpec.builder(
                            IntervalDataTypes.ELEVATION_GAINED
                        ).build()
                    )
                    .addCumulativeAggregationSpec(
                        CumulativeAggregationSpec.builder(
                            IntervalDataTypes.TOTAL_ENERGY_BURNED
                        ).build()
                    )
                    .addCumulativeAggregationSpec(
                        CumulativeAggregationSpec.builder(
                            IntervalDataTypes.SWIMMING_STROKES
                        ).build()
                    )
                    .addStatisticalAggregationSpec(
                        StatisticalAggregationSpec.builder(SampleDataTypes.HEART_RATE)
                            .build()
                    )
                    .addStatisticalAggregationSpec(
                        StatisticalAggregationSpec.builder(SampleDataTypes.HRV_RMSSD)
                            .build()
                    )

                    .setTimeSpec(TimeSpec.builder().setStartTime(startTime).setEndTime(endTime).build())
                    .build()



                //Get the response from the store for both
                val dailyDataStats = store.healthDataStore.readData(dailyDataRequest).get()

                // Both reads use the same startTime and endTime, so the samples and the aggregates
                // in one payload cover the same window.
                val dailyAggregateData =
                    store.healthDataStore.readAggregatedData(dailyAggregateDataRequest).get()


                //Create empty list to add to
                val hrData = mutableSetOf<HRSampleS>()
                val hrvData = mutableSetOf<HRVSampleS>()
                val spo2data = mutableSetOf<Spo2SampleS>()


                //Heart rate
                //Check if the list is empty, if not then add it to the samples
                if (dailyDataStats.seriesDataSets[0].data.isNotEmpty()) {

                    // seriesDataSets[0] is the HEART_RATE series, the only series spec in the
                    // request. Each series record can hold many timed values, and the loop
                    // flattens them into HRSampleS entries.
                    for (sample in dailyDataStats.seriesDataSets[0].data) {

                        // Each value keeps its own timestamp rather than the record's, so samples
                        // within one series stay distinct.
                        for (data in sample.values) {
                            val bpmVal = data.longValue
                            val tsVal = data.time
                            hrData.add(HRSampleS(bpmVal, tsVal.toEpochMilli()))
                        }

                    }

                }

                //HRV
                if (dailyDataStats.sampleDataSets[2].data.isNotEmpty()) {

                    // sampleDataSets[2] is HRV_RMSSD, the third sample spec added. The series spec
                    // is not counted in this list, so the sample positions run 0 SpO2, 1 resting
                    // heart rate, 2 HRV.
                    for (sample in dailyDataStats.sampleDataSets[2].data) {
                        val rmssd = sample.doubleValue
                        val tsVal = sample.time
                        hrvData.add(HRVSampleS(rmssd, tsVal.toEpochMilli()))
                    }

                }

                //Spo2
                if (dailyDataStats.sampleDataSets[0].data.isNotEmpty()) {

                    // sampleDataSets[0] is OXYGEN_SATURATION, the first sample spec added.
                    for (spo2 in dailyDataStats.sampleDataSets[0].data) {
                        val spo2Val = spo2.doubleValue
                        val tsVal = spo2.time
                        spo2data.add(Spo2SampleS(spo2Val, tsVal.toEpochMilli()))
                    }

                }


                // The arguments follow the spec positions. First come the heart rate min, average
                // and max, then the first resting heart rate sample or null. After that come the
                // HRV average, active time, then active, basal and distance totals. The last six
                // are elevation, floors, steps, swimming strokes and total energy. Each missing
                // aggregate becomes null through ?., while the list indexing itself assumes every
                // spec returned an entry.
                dailyDataPayloads.add(
                    DailyData(
                        startTime.toEpochMilli(),
                        endTime.toEpochMilli(),
                        hrData,
                        hrvData,
                        spo2data,
                        dailyAggregateData.statisticalDataList[0].min?.longValue,
                        dailyAggregateData.statisticalDataList[0].avg?.longValue,
                        dailyAggregateData.statisticalDataList[0].max?.longValue,
                        if(dailyDataStats.sampleDataSets[1].data.isNotEmpty()) dailyDataStats.sampleDataSets[1].data[0].longValue else null,
                        dailyAggregateData.statisticalDataList[1].avg?.doubleValue,
                        dailyAggregateData.cumulativeDataList[3].total?.longValue,
                        dailyAggregateData.cumulativeDataList[2].total?.doubleValue,
                        dailyAggregateData.cumulativeDataList[0].total?.doubleValue,
                        dailyAggregateData.cumulativeDataList[4].total?.doubleValue,
                        dailyAggregateData.cumulativeDataList[6].total?.doubleValue,
                        dailyAggregateData.cumulativeDataList[5].total?.doubleValue,
                        dailyAggregateData.cumulativeDataList[1].total?.longValue,
                        dailyAggregateData.cumulativeDataList[8].total?.longValue,
                        dailyAggregateData.cumulativeDataList[7].total?.doubleValue,
                    )
                )



        }

        // Serializes the whole set, so the post carries every day of the range in one body.
        this.dailyData = gson.toJson(dailyDataPayloads)

        // A failed post is only logged, so the callback below still receives the converted
        // payloads.
        try {
            HealthStoreManager.postData(dailyData, "daily", uniqueId, devId)
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
        }



        // The default callback is a no-op lambda, so callers that only need the post can leave it
        // out.
        callback(dailyDataPayloads.convertDailyPayloadToTerraDaily())



        }

    }
