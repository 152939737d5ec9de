/*
 * Reads sleep data for one device from the health data store and sends it on. The public read
 * first lists the sleep sessions in a date range. For each session, a private step reads heart
 * rate, HRV, oxygen saturation, respiratory rate and sleep stages in that session's window, plus
 * heart rate and HRV statistics. It appends one SleepData record to a set held by the instance.
 * That set is then turned into JSON with Gson, posted under the "sleep" type, and converted for
 * the caller's callback.
 */
package co.dalnorex.terra.samsung.getters

import android.util.Log

import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.backend.models.TerraSleep
import co.dalnorex.terra.samsung.HealthStoreManager
import co.dalnorex.terra.samsung.convertSleepPayloadToTerraSleep
import co.dalnorex.terra.samsung.enums.SamsungHealthPermissions
import co.dalnorex.terra.samsung.models.BreathSampleS
import co.dalnorex.terra.samsung.models.HRSampleS
import co.dalnorex.terra.samsung.models.HRVSampleS
import co.dalnorex.terra.samsung.models.SleepData
import co.dalnorex.terra.samsung.models.SleepSampleS
import co.dalnorex.terra.samsung.models.Spo2SampleS

import com.google.android.libraries.healthdata.data.IntervalDataTypes
import com.google.android.libraries.healthdata.data.IntervalReadSpec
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
import java.util.Date

/*
    Class for getting sleep data
 */

class Sleep (private val store: HealthStoreManager, private val devId: String, private val uniqueId: String) {

    /**
     * Every permission in this list must appear in the store's acquired permissions before any
     * read is made.
     */
    private val requiredPermissions = SamsungHealthPermissions.SLEEP.permissions_
    /**
     * Holds the JSON from the most recent read, overwritten each time getSleepData runs past the
     * permission check.
     */
    private var sleepData = ""
    private val gson = Gson()
    /**
     * Shared between the two methods: getSleepSessionData fills it once per session, and
     * getSleepData reads it after the session loop.
     */
    private val sleepDataPayloads: MutableSet<SleepData> = mutableSetOf()

    /**
     * Blocks on each store read, so the caller waits for every session to be fetched before the
     * callback runs. If any required permission is missing it throws PermissionsNotGranted and
     * makes no reads and no post.
     */
    fun getSleepData(startDate: Date, endDate: Date, callback: (Set<TerraSleep>) -> Unit = {}) {

        if (this.store.checkPermissionsAcquired().containsAll(requiredPermissions)) {

            // Cleared first so records from an earlier call are not posted or returned again.
            sleepDataPayloads.clear()

            val request = ReadDataRequest.builder()
                .addIntervalReadSpec(IntervalReadSpec.builder(IntervalDataTypes.SLEEP_SESSION).build())
                .setTimeSpec(TimeSpec.builder().setStartTime(startDate.toInstant()).setEndTime(endDate.toInstant()).build())
                .build()

            val sleepSessionResponse = this.store.healthDataStore.readData(request).get()

            // Only one interval spec was added, so the sessions are at index 0. With no sessions
            // the loop is skipped, and an empty set is still serialised, posted and passed to the
            // callback.
            if (sleepSessionResponse.intervalDataSets[0].data.isNotEmpty()) {

                for (session in sleepSessionResponse.intervalDataSets[0].data.iterator()) {
                    val start = session.startTime
                    val end = session.endTime
                    // Each session adds exactly one record; for example, two sessions in the range
                    // give two SleepData entries and two pairs of store reads.
                    getSleepSessionData(start, end)
                }

            }


            this.sleepData = this.gson.toJson(sleepDataPayloads)

            // A failed post is only logged, so the callback still receives the converted data.
            try {
                HealthStoreManager.postData(this.sleepData, "sleep", this.uniqueId, this.devId)
            } catch (exception: Exception) {
                Log.e(TAG, exception.message.toString())
            }

            callback(convertSleepPayloadToTerraSleep(sleepDataPayloads))

        } else {
            throw PermissionsNotGranted("The permissions for this endpoint has not been fully granted")
        }

    }

    /**
     * Runs two blocking reads over the session window, one for raw samples and one for statistics,
     * and appends the combined record to sleepDataPayloads instead of returning it.
     */
    private fun getSleepSessionData(startTime: Instant, endTime: Instant) {

        val sleepDataRequest =
            ReadDataRequest.builder()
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
                .addIntervalReadSpec(
                    IntervalReadSpec.builder(IntervalDataTypes.SLEEP_STAGE)
                        .build()
                )
                .addSampleReadSpec(
                    SampleReadSpec.builder(SampleDataTypes.RESPIRATORY_RATE)
                        .build()
                )
                .setTimeSpec(TimeSpec.builder().setStartTime(startTime).setEndTime(endTime).build())
                .build()

        val sleepAggregateDataRequest =
            ReadAggregatedDataRequest.builder().addStatisticalAggregationSpec(
                StatisticalAggregationSpec.builder(
                    SampleDataTypes.HEART_RATE
                ).build()
            ).addStatisticalAggregationSpec(
                StatisticalAggregationSpec.builder(
                    SampleDataTypes.HRV_RMSSD
                ).build()
            ).setTimeSpec(
                TimeSpec.builder().setStartTime(startTime)
                    .setEndTime(endTime).build()
            ).build()


        // The index lookups below rely on data sets coming back per kind in the order their specs
        // were added: sample sets 0, 1 and 2 are HRV, oxygen saturation and respiratory rate,
        // interval set 0 is sleep stages, and series set 0 is heart rate.
        val sleepDataStats = this.store.healthDataStore.readData(sleepDataRequest).get()

        val sleepAggregateData =
            this.store.healthDataStore.readAggregatedData(sleepAggregateDataRequest).get()


        val hrData: MutableSet<HRSampleS> = mutableSetOf()
        val hrvData: MutableSet<HRVSampleS> = mutableSetOf()
        val spo2data: MutableSet<Spo2SampleS> = mutableSetOf()
        val sleepStages: MutableSet<SleepSampleS> = mutableSetOf()

        val respiratoryData: MutableSet<BreathSampleS> = mutableSetOf()

        if (sleepDataStats.sampleDataSets[0].data.isNotEmpty()) {
            for (sample in sleepDataStats.sampleDataSets[0].data.iterator()) {
                hrvData.add(HRVSampleS(sample.doubleValue, sample.time.toEpochMilli()))
            }
        }

        if (sleepDataStats.sampleDataSets[1].data.isNotEmpty()) {
            for (sample in sleepDataStats.sampleDataSets[1].data.iterator()) {
                spo2data.add(Spo2SampleS(sample.doubleValue, sample.time.toEpochMilli()))
            }
        }

        if (sleepDataStats.intervalDataSets[0].data.isNotEmpty()) {
            // Each stage keeps its enum value and its own start and end in epoch milliseconds, not
            // the session's bounds.
            for (stage in sleepDataStats.intervalDataSets[0].data.iterator()) {
                sleepStages.add(
                    SleepSampleS(
                        stage.enumValue,
                        stage.startTime.toEpochMilli(),
                        stage.endTime.toEpochMilli()
                    )
                )
            }
        }

        if (sleepDataStats.sampleDataSets[2].data.isNotEmpty()) {
            for (sample in sleepDataStats.sampleDataSets[2].data.iterator()) {
                respiratoryData.add(BreathSampleS(sample.doubleValue, sample.time.toEpochMilli()))
            }
        }

        if (sleepDataStats.seriesDataSets[0].data.isNotEmpty()) {
            // Only the first value of each heart rate series is kept, so a series holding many
            // readings contributes one sample.
            for (series in sleepDataStats.seriesDataSets[0].data.iterator()) {
                hrData.add(
                    HRSampleS(
                        series.values[0].longValue,
                        series.values[0].time.toEpochMilli()
                    )
                )
            }
        }


        // Statistics follow the aggregation order: entry 0 is heart rate, giving average, minimum
        // and maximum as longs, and entry 1 is HRV, giving its average as a double. A missing
        // statistic is passed on as null.
        this.sleepDataPayloads.add(
            SleepData(
                startTime.toEpochMilli(),
                endTime.toEpochMilli(),
                spo2data,
                hrData,
                hrvData,
                sleepStages,
                sleepAggregateData.statisticalDataList[0].avg?.longValue,
                sleepAggregateData.statisticalDataList[0].min?.longValue,
                sleepAggregateData.statisticalDataList[0].max?.longValue,
                sleepAggregateData.statisticalDataList[1].avg?.doubleValue,
                respiratoryData
            )
        )

    }

    companion object {
        /**
         * Tag for the log line written when posting fails.
         */
        const val TAG = "SleepDataGetter"

    }


}
