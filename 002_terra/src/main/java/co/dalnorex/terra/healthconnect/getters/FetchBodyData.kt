/*
 * Reads body-related Health Connect records for a span of whole local days, groups them by day,
 * and either posts the JSON or returns it through the callback. The flow has three stages. First
 * the millisecond bounds are widened to local-midnight instants using the receiver's timezone
 * offset. Next, one read per record type streams results through a collector into its own list.
 * Last, every list is sliced into half-open day windows to build one BodyData per day, and gson
 * serializes the result.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.time.TimeRangeFilter

import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.BMRSampleS
import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import co.dalnorex.terra.healthconnect.models.BodyData
import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.HeightSampleS
import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.healthconnect.models.VO2SampleS
import co.dalnorex.terra.healthconnect.models.WeightSampleS

import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * An extension on Body that uses the receiver's timezone, healthConnectClient, gson, healthConnect
 * and devId. startDate and endDate are epoch milliseconds. Both callback calls here pass true and
 * a null error. Nothing here catches exceptions, so an exception thrown by a read, by ZoneOffset
 * or by serialization propagates to the caller and the callback is never invoked.
 */
internal suspend fun Body.fetchBodyData(
    packageName: String,
    startDate: Long,
    endDate: Long,
    toWebhook: Boolean,
    triggeredByScheduler: Boolean,
    callback: (Boolean, String, TerraError?) -> Unit,
) {
    // The Health Connect app itself means "all sources", so no origin filter is applied.
    val origin = if (packageName == "com.google.android.apps.healthdata") {
        emptySet()
    } else {
        // Any other package name limits every read below to records whose data origin is that app.
        setOf(DataOrigin(packageName))
    }

    // plusSeconds moves to local wall time so that truncation picks the local day, and
    // minusSeconds moves back; atOffset().toInstant() keeps the same instant. This gives local
    // midnight of startDate's local day. For example, with timezone = 3600, 23:30Z is 00:30 local,
    // and the window starts at 23:00Z that day.
    // ZoneOffset.ofTotalSeconds throws if timezone is outside ±18 hours.
    val startInstant =
        Instant.ofEpochMilli(startDate)
            .plusSeconds(timezone.toLong())
            .truncatedTo(ChronoUnit.DAYS)
            .atOffset(ZoneOffset.ofTotalSeconds(timezone))
            .toInstant()
            .minusSeconds(timezone.toLong())
    // This is an exclusive end, at local midnight after endDate's local day. For example, with
    // timezone = 3600, 10:00Z is 11:00 local, and the window ends at 23:00Z on the same UTC date.
    // Both bounds share the offset, so the span is a whole number of days.
    val endInstant =
        Instant.ofEpochMilli(endDate)
            .plusSeconds(timezone.toLong())
            .truncatedTo(ChronoUnit.DAYS)
            .atOffset(ZoneOffset.ofTotalSeconds(timezone))
            .toInstant()
            .plusSeconds(Daily.ONE_DAY)
            .minusSeconds(timezone.toLong())

    // Holds one entry per local day in ascending order. At least one day is always added, because
    // endInstant is a full day past the start of endDate's day. If startDate is after endDate by
    // more than a day, the loop below does not run.
    val bd = ArrayList<BodyData>()
    // All record types share this one filter, so every list covers exactly the same window that
    // the day loop walks.
    val timeRange = TimeRangeFilter.between(startInstant, endInstant)

    // Each list is filled only by the collector passed to its read. Afterwards it is only read, by
    // the per-day filters.
    val heartRates = ArrayList<HRSampleS>()
    val hrvs = ArrayList<HRVSampleS>()
    val weight = ArrayList<WeightSampleS>()

    val height = ArrayList<HeightSampleS>()
    val vo2max = ArrayList<VO2SampleS>()
    val bodyFat = ArrayList<BodyFatSampleS>()
    val bloodPressure = ArrayList<BloodPressureSampleS>()
    val bloodGlucose = ArrayList<BloodGlucoseSampleS>()
    val oxygenSat = ArrayList<Spo2SampleS>()
    val leanBodyMass = ArrayList<LeanBodySampleS>()
    val bodyTemperature = ArrayList<BodyTemperatureS>()
    val boneMass = ArrayList<BoneMassSampleS>()
    val bmr = ArrayList<BMRSampleS>()

    // collect suspends until the flow finishes, so the reads run one after another. Every list is
    // complete before the day loop starts.
    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        Vo2MaxRecord::class,
        timeRange,
        origin
    ).collect(Vo2MaxCollector(vo2max))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        HeartRateRecord::class,
        timeRange,
        origin
    ).collect(HeartRateCollector(heartRates))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        WeightRecord::class,
        timeRange,
        origin
    ).collect(WeightCollector(weight))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        HeightRecord::class,
        timeRange,
        origin
    ).collect(HeightCollector(height))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        HeartRateVariabilityRmssdRecord::class,
        timeRange,
        origin
    ).collect(HrvCollector(hrvs))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        BodyFatRecord::class,
        timeRange,
        origin
    ).collect(BodyFatCollector(bodyFat))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        BloodGlucoseRecord::class,
        timeRange,
        origin
    ).collect(BloodGlucoseCollector(bloodGlucose))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        BloodPressureRecord::class,
        timeRange,
        origin
    ).collect(BloodPressureCollector(bloodPressure))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        OxygenSaturationRecord::class,
        timeRange,
        origin
    ).collect(Spo2Collector(oxygenSat))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        LeanBodyMassRecord::class,
        timeRange,
        origin
    ).collect(LeanBodyMassCollector(leanBodyMass))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        BoneMassRecord::class,
        timeRange,
        origin
    ).collect(BoneMassCollector(boneMass))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        BodyTemperatureRecord::class,
        timeRange,
        origin
    ).collect(BodyTemperatureCollector(bodyTemperature))

    HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        BasalMetabolicRateRecord::class,
        timeRange,
        origin
    ).collect(BmrCollector(bmr))

    // The span between the bounds is a whole number of days, so each step covers one full local
    // day. For example, if startDate and endDate fall in the same local day, the loop runs once.
    // If they are two local days apart, it runs three times, and days with no samples still
    // produce a BodyData with empty lists.
    for (dayStartEpochSec in startInstant.epochSecond..<endInstant.epochSecond step Daily.ONE_DAY) {

        val dayEndEpochSec = dayStartEpochSec + Daily.ONE_DAY

        // Filter each type's list to only include items that belong to this day.
        val dayHeight = height.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000}
        // Each window is half-open, so a sample stamped exactly at a day's local midnight goes to
        // the later day and is never counted twice. Day bounds are in seconds and are multiplied
        // by 1000 to compare with the samples' millisecond timestamps.
        val dayWeight = weight.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000}
        val dayBodyFat = bodyFat.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        val dayHRV = hrvs.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        val dayVO2 = vo2max.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        val dayHR = heartRates.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        val dayBMR = bmr.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        val dayTemp = bodyTemperature.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        val dayOxygen = oxygenSat.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        val dayGlucose = bloodGlucose.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        val dayBP = bloodPressure.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        val dayBoneMass = boneMass.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        val dayLeanBody = leanBodyMass.filter { it.timestampInMilli < dayEndEpochSec*1000 && it.timestampInMilli >= dayStartEpochSec*1000 }
        // Add the filtered day to the list of bodies.
        bd.add(
            BodyData(
                dayStartEpochSec*1000,
                dayEndEpochSec*1000,
                heightInM = dayHeight,
                weightInKg = dayWeight,
                vo2MaxSeries = dayVO2,
                bodyFat = dayBodyFat,
                hrv = dayHRV,
                hr = dayHR,
                bmr = dayBMR,
                spo2 = dayOxygen,
                bloodGlucose = dayGlucose,
                bloodPressure = dayBP,
                bodyTemperature = dayTemp,
                boneMass = dayBoneMass,
                leanBodyMass = dayLeanBody
            )
        )
    }

    // bd always has at least one day, so the JSON here is an array of day objects, never a bare
    // empty array.
    val str = gson.toJson(bd)
    if (toWebhook) {
        // In this branch the caller gets a fresh random reference instead of the JSON. The same
        // reference is passed to postDataToTerra alongside "body", devId and packageName.
        val uniqRef = UUID.randomUUID().toString()
        healthConnect.postDataToTerra(
            str,
            "body",
            devId,
            packageName,
            uniqRef,
            triggeredByScheduler
        )
        // This runs only after postDataToTerra returns, and its second argument is the reference,
        // not the data. In the other branch, the second argument is the serialized JSON itself.
        callback(true, uniqRef, null)
    } else
        callback(true, str, null)
}
